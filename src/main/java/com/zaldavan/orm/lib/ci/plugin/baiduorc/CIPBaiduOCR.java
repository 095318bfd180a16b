/*
 * Exposes JavaScript-callable OCR for general text, ID cards, bank cards and passports. It
 * captures each image with the Baidu OCR CameraActivity and recognizes it through the OCR SDK.
 * initOCR authenticates with two keys and sets initialized; until then, every capture method
 * answers "0". Each capture method stores its CIArgs and a timestamped jpg path in fields for its
 * kind, then launches the camera with its own request code from 1000 to 1003. onActivityResult
 * maps that code back to its kind and runs the matching recognize method. That method's listener
 * answers the stored CIArgs with "1", the SDK's JSON and the path, or with "0". Only one pending
 * request per kind is held, so a second call before the result overwrites the first.
 */
package com.zaldavan.orm.lib.ci.plugin.baiduorc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.baidu.ocr.sdk.OCR;
import com.baidu.ocr.sdk.OnResultListener;
import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;
import com.baidu.ocr.sdk.model.BankCardParams;
import com.baidu.ocr.sdk.model.BankCardResult;
import com.baidu.ocr.sdk.model.GeneralParams;
import com.baidu.ocr.sdk.model.GeneralResult;
import com.baidu.ocr.sdk.model.IDCardParams;
import com.baidu.ocr.sdk.model.IDCardResult;
import com.baidu.ocr.sdk.model.OcrRequestParams;
import com.baidu.ocr.sdk.model.OcrResponseResult;
import com.baidu.ocr.ui.camera.CameraActivity;
import com.zaldavan.orm.base.CIArgs;
import com.zaldavan.orm.base.CIInterface;
import com.zaldavan.orm.base.CIPlugin;
import com.zaldavan.orm.base.annotation.ORMPermission;
import com.zaldavan.orm.base.annotation.ORMPluginInteface;
import com.zaldavan.orm.base.utils.DirUtils;
import com.zaldavan.orm.base.utils.PermissionUtils;
import com.zaldavan.orm.base.utils.logger;

import java.io.File;

public class CIPBaiduOCR extends CIPlugin {
    /**
     * Holds the latest CIArgs per kind; read later by camera results and asynchronous recognition
     * listeners.
     */
    CIArgs generalArgs;
    CIArgs idCardArgs;
    CIArgs bankCardArgs;
    CIArgs passportArgs;
    /**
     * Set only in the success branch of token initialization.
     */
    private boolean initialized = false;
    /**
     * Written when the camera is launched as its outputFilePath, and read again when the result
     * arrives.
     */
    private String generalImagePath = "";
    private String idCardImagePath = "";
    private String bankCardImagePath = "";
    private String passportImagePath = "";

    public CIPBaiduOCR(CIInterface cipCxt) {
        super(cipCxt);
    }

    @Override
    public String getPluginName() {
        return "cipBaiduOCR";
    }

    @Override
    public boolean onResume() {
        return false;
    }

    @Override
    public boolean onPause() {
        return false;
    }

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public boolean onDestroy() {
        return false;
    }

    @ORMPluginInteface
    public void initOCR(String[] args, final CIArgs cipArgs) {
        // Too few arguments are reported through errorCallback("init", ...) rather than through
        // cipArgs.
        if (args == null || args.length < 2) {
            errorCallback("init", "error params!");
            return;
        }
        String id = args[0];
        String token = args[1];
        // args[0] and args[1] are passed after the application context. The listener answers "1"
        // once a token is obtained and "0" on error.
        OCR.getInstance(cipCxt.getCIActivity()).initAccessTokenWithAkSk(new OnResultListener<AccessToken>() {
            @Override
            public void onResult(AccessToken result) {
                initialized = true;
                execJs(cipArgs, "1");
            }

            @Override
            public void onError(OCRError error) {
                error.printStackTrace();
                execJs(cipArgs, "0");
            }
        }, cipCxt.getCIActivity().getApplicationContext(), id, token);

    }

    @ORMPermission(PermissionUtils.REQUESTCODE.CODE_CAMERA)
    @ORMPluginInteface
    public void generalOCR(String[] args, final CIArgs cipArgs) {
        if (!initialized) {
            execJs(cipArgs, "0", "");
            return;
        }
        generalArgs = cipArgs;
        Intent intent = new Intent(cipCxt.getCIActivity(), CameraActivity.class);
        // The path has the form <cameraDir>baidu/bdg_<millis>.jpg, so calls in different
        // milliseconds get distinct files.
        generalImagePath = DirUtils.getInstance().getCameraDir() + "baidu/bdg_" + System.currentTimeMillis() + ".jpg";
        intent.putExtra("outputFilePath", generalImagePath);
        intent.putExtra("contentType", "general");
        // Request code 1000 routes the camera result back to general recognition.
        startActivityForResult(intent, 1000);
    }

    @ORMPermission(PermissionUtils.REQUESTCODE.CODE_CAMERA)
    @ORMPluginInteface
    public void idcardOCR(String[] args, final CIArgs cipArgs) {
        if (!initialized) {
            execJs(cipArgs, "0", "");
            return;
        }
        // The default is the front side. Any parsable nonzero value such as "1" or "-1" selects
        // the back, while "0", a missing argument or unparsable text stays front, and the parse
        // error is logged.
        String type = "IDCardFront";
        String typePrefix = "bdi_";
        if (args != null && args.length >= 1) {
            try {
                int side = Integer.parseInt(args[0]);
                if (side != 0) {
                    type = "IDCardBack";
                }
            } catch (Exception e) {
                logger.e(e);
            }

        }

        idCardArgs = cipArgs;
        // Both sides share the bdi_ prefix and the same path field.
        idCardImagePath = DirUtils.getInstance().getCameraDir() + "baidu/" + typePrefix + System.currentTimeMillis() + ".jpg";
        Intent intent = new Intent(cipCxt.getCIActivity(), CameraActivity.class);
        intent.putExtra("outputFilePath", idCardImagePath);
        intent.putExtra("contentType", type);
        // 1001 marks an ID card capture; the side is read back from the returned intent.
        startActivityForResult(intent, 1001);
    }

    @ORMPermission(PermissionUtils.REQUESTCODE.CODE_CAMERA)
    @ORMPluginInteface
    public void bankcardOCR(String[] args, final CIArgs cipArgs) {
        if (!initialized) {
            execJs(cipArgs, "0", "");
            return;
        }
        bankCardArgs = cipArgs;
        bankCardImagePath = DirUtils.getInstance().getCameraDir() + "baidu/bdb_" + System.currentTimeMillis() + ".jpg";
        Intent intent = new Intent(cipCxt.getCIActivity(), CameraActivity.class);
        intent.putExtra("outputFilePath", bankCardImagePath);
        intent.putExtra("contentType",
                "bankCard");
        // 1002 marks a bank card capture.
        startActivityForResult(intent, 1002);

    }

    @ORMPermission(PermissionUtils.REQUESTCODE.CODE_CAMERA)
    @ORMPluginInteface
    public void passportOCR(String[] args, final CIArgs cipArgs) {
        if (!initialized) {
            execJs(cipArgs, "0", "");
            return;
        }
        passportArgs = cipArgs;
        passportImagePath = DirUtils.getInstance().getCameraDir() + "baidu/pass_" + System.currentTimeMillis() + ".jpg";
        Intent intent = new Intent(cipCxt.getCIActivity(), CameraActivity.class);
        intent.putExtra("outputFilePath", passportImagePath);
        intent.putExtra("contentType",
                "passport");
        // 1003 marks a passport capture.
        startActivityForResult(intent, 1003);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                recognizeGeneralImage(this.cipCxt.getCIActivity(), generalImagePath);
            } else {
                // A cancelled or failed capture answers "0", empty data and the planned path.
                execJs(generalArgs, "0", "", generalImagePath);
            }
        } else if (requestCode == 1001) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    // The side is taken from the contentType the camera returns, not from the
                    // request arguments.
                    String contentType = data.getStringExtra("contentType");
                    if (!TextUtils.isEmpty(contentType)) {
                        String side = "";
                        String imagePath = "";
                        if ("IDCardFront".equals(contentType)) {
                            side = "front";
                            imagePath = idCardImagePath;
                        } else if ("IDCardBack".equals(contentType)) {
                            side = "back";
                            imagePath = idCardImagePath;
                        } else {
                            // An unrecognized contentType returns without answering JS.
                            return;
                        }
                        recognizeIdCardImage(side, imagePath);
                    } else {
                        // ID card failures answer without a file path, unlike the other kinds.
                        execJs(idCardArgs, "0", "");
                    }
                } else {
                    execJs(idCardArgs, "0", "");
                }
            } else {
                execJs(idCardArgs, "0", "");
            }
        } else if (requestCode == 1002) {
            if (resultCode == Activity.RESULT_OK) {
                recognizeBankCardImage(this.cipCxt.getCIActivity(), bankCardImagePath);
            } else {
                execJs(bankCardArgs, "0", "", bankCardImagePath);
            }
        } else if (requestCode == 1003) {
            if (resultCode == Activity.RESULT_OK) {
                recognizePassportImage(this.cipCxt.getCIActivity(), passportImagePath);
            } else {
                execJs(passportArgs, "0", "", passportImagePath);
            }
        }
    }

    private void recognizeGeneralImage(Context con, final String filePath) {
        GeneralParams param = new GeneralParams();
        // Requests direction detection, vertex locations and small-granularity results.
        param.setDetectDirection(true);
        param.setVertexesLocation(true);
        param.setRecognizeGranularity("small");

        param.setImageFile(new File(filePath));

        OCR.getInstance(con).recognizeGeneral(param, new OnResultListener<GeneralResult>() {
            @Override
            public void onResult(GeneralResult generalResult) {
                if (generalResult != null) {
                    // Success forwards the raw JSON from getJsonRes together with the image path.
                    execJs(generalArgs, "1", generalResult.getJsonRes(), filePath);
                } else {
                    execJs(generalArgs, "0", "", filePath);
                }
            }

            @Override
            public void onError(OCRError error) {
                // Error details from OCRError are dropped; JS only sees "0" and the path.
                execJs(generalArgs, "0", "", filePath);
            }

        });
    }

    private void recognizePassportImage(Context con, final String filePath) {

        OcrRequestParams param = new OcrRequestParams();

        param.setImageFile(new File(filePath));

        OCR.getInstance(con).recognizePassport(param, new OnResultListener<OcrResponseResult>() {
            @Override
            public void onResult(OcrResponseResult result) {
                if (result != null) {
                    // The passport result is passed as raw JSON, with no parsing of fields here.
                    execJs(passportArgs, "1", result.getJsonRes(), filePath);
                } else {
                    execJs(passportArgs, "0", "", filePath);
                }
            }

            @Override
            public void onError(OCRError error) {
                execJs(passportArgs, "0", "", filePath);
            }

        });
    }


    /**
     * Uses the activity from cipCxt for the OCR instance, so it takes no context parameter.
     */
    private void recognizeIdCardImage(final String side, final String filePath) {


        IDCardParams param = new IDCardParams();

        param.setImageFile(new File(filePath));

        // 设置身份证正反面
        param.setIdCardSide(side);

        // 设置方向检测
        param.setDetectDirection(true);

        // 设置图像参数压缩质量
        param.setImageQuality(20);

        // Called asynchronously; answers idCardArgs, which a newer ID card call may already have
        // replaced.
        OCR.getInstance(cipCxt.getCIActivity()).recognizeIDCard(param, new OnResultListener<IDCardResult>() {
            @Override
            public void onResult(IDCardResult result) {
                if (result != null) {
                    execJs(idCardArgs, "1", result.getJsonRes(), filePath);
                } else {
                    execJs(idCardArgs, "0", "", filePath);
                }
            }

            @Override
            public void onError(OCRError error) {
                execJs(idCardArgs, "0", "", filePath);
            }
        });

    }

    private void recognizeBankCardImage(Context con, final String filePath) {

        BankCardParams param = new BankCardParams();

        param.setImageFile(new File(filePath));

        OCR.getInstance(con).recognizeBankCard(param, new OnResultListener<BankCardResult>() {
            @Override
            public void onResult(BankCardResult result) {
                if (result != null) {
                    // A non-null result is treated as success regardless of its content.
                    execJs(bankCardArgs, "1", result.getJsonRes(), filePath);
                } else {
                    execJs(bankCardArgs, "0", "", filePath);
                }
            }

            @Override
            public void onError(OCRError error) {
                // On error JS receives "0", empty data and the captured path.
                execJs(bankCardArgs, "0", "", filePath);
            }
        });

    }


}

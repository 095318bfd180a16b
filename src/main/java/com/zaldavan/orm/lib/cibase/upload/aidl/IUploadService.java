/*
 * Defines the Binder IPC contract for controlling background uploads: an interface of eleven
 * operations, a Stub that receives transactions and dispatches them to a local implementation, and
 * a Proxy that turns method calls into transactions. A caller passes the service's IBinder to
 * Stub.asInterface; in the same process it gets the implementation itself, otherwise a Proxy. Each
 * Proxy method writes the interface token and its arguments into a Parcel, calls transact with a
 * fixed code, then reads the exception status and any result. The Stub's onTransact reads the same
 * fields in the same order, calls the implementation and writes the reply. Stub and Proxy must
 * agree on the codes, the descriptor string and the field order, or the values read will not
 * match.
 */
package com.zaldavan.orm.lib.cibase.upload.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

/**
 * Every method declares RemoteException because, through a Proxy, each call is a blocking Binder
 * transaction to another process.
 */
public interface IUploadService extends IInterface {

	public void addUpload(UploadInfo info) throws RemoteException;

	public void startUpload(String uploadId) throws RemoteException;

	public void startAllUpload() throws RemoteException;

	public UploadInfo getUploadInfo(String uploadId) throws RemoteException;

	public void deleteAll() throws RemoteException;

	public boolean isUploading() throws RemoteException;

	public void deleteUpload(String uploadId) throws RemoteException;

	/**
	 * The boolean travels as an int, 1 for true and 0 for false.
	 */
	public void setUploadPaused(String uploadId, boolean doubleClick)
			throws RemoteException;

	public void setAllPaused(boolean doubleClick) throws RemoteException;

	public List<UploadInfo> getAllUploadInfos() throws RemoteException;

	public boolean isCurrentUpload(String uploadId) throws RemoteException;

	/**
	 * Server side of the contract: a service subclasses Stub with real method bodies and returns
	 * it from onBind.
	 */
	public static abstract class Stub extends Binder implements IUploadService {
		public Stub() {
			// Registers this object under the descriptor so queryLocalInterface in asInterface can
			// find it when caller and service share a process.
			attachInterface(this, "com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
		}

		/**
		 * A null binder yields null. A binder whose local interface is an IUploadService is
		 * returned directly, with no parceling. Any other binder is wrapped in a new Proxy on
		 * every call.
		 */
		public static IUploadService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
			if (iin != null && iin instanceof IUploadService) {
				return (IUploadService) iin;
			}
			return new IUploadService.Stub.Proxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		/**
		 * Each case calls enforceInterface first; it checks the token the Proxy wrote first and
		 * throws if the descriptor differs. It then reads arguments in the Proxy's write order.
		 */
		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query without enforcing a token.
			case INTERFACE_TRANSACTION: {
				reply.writeString("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
				return true;
			}
			case TRANSACTION_addUpload: {
				data.enforceInterface("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
				UploadInfo _arg0;
				// Nullable Parcelable marker: 0 means null was sent, and any other value means
				// UploadInfo fields follow. This mirrors Proxy.addUpload.
				if (data.readInt() != 0) {
					_arg0 = UploadInfo.CREATOR.createFromParcel(data);
				} else {
					_arg0 = null;
				}
				this.addUpload(_arg0);
				// The "no exception" header must come before any result, because the Proxy calls
				// readException before it reads a result.
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_startUpload: {
				data.enforceInterface("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
				String _arg0;
				_arg0 = data.readString();
				this.startUpload(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_isCurrentUpload: {
				data.enforceInterface("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
				String _arg0;
				_arg0 = data.readString();
				boolean _result = this.isCurrentUpload(_arg0);
				reply.writeNoException();
				// Boolean results go back as an int, and the Proxy treats any nonzero value as
				// true.
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}
			case TRANSACTION_isUploading: {
				data.enforceInterface("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
				boolean _result = this.isUploading();
				reply.writeNoException();
				reply.writeInt(((_result) ? (1) : (0)));
				return true;
			}

			case TRANSACTION_startAllUpload: {
				data.enforceInterface("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
				this.startAllUpload();
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_setUploadPaused: {
				data.enforceInterface("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
				String _arg0;
				_arg0 = data.readString();
				boolean _arg1;
				// 0 decodes to false and any other int to true.
				_arg1 = (0 != data.readInt());
				this.setUploadPaused(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_setAllPaused: {
				data.enforceInterface("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
				boolean _arg0;
				_arg0 = (0 != data.readInt());
				this.setAllPaused(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getAllUploadInfos: {
				data.enforceInterface("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
				List<UploadInfo> _result = this.getAllUploadInfos();
				reply.writeNoException();
				// writeTypedList writes the element count and then each element. A null list is
				// written as a count of -1, and createTypedArrayList on the Proxy side turns that
				// back into null.
				reply.writeTypedList(_result);
				return true;
			}
			case TRANSACTION_deleteUpload: {
				data.enforceInterface("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
				String _arg0;
				_arg0 = data.readString();
				this.deleteUpload(_arg0);
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_deleteAll: {
				data.enforceInterface("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
				this.deleteAll();
				reply.writeNoException();
				return true;
			}
			case TRANSACTION_getUploadInfo: {
				data.enforceInterface("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
				String _arg0;
				_arg0 = data.readString();
				UploadInfo _result = this.getUploadInfo(_arg0);
				reply.writeNoException();
				if (_result != null) {
					reply.writeInt(1);
					// Same marker scheme as addUpload. The flag tells the object it is being
					// written as a return value.
					_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}
			}
			// Unmatched codes go to Binder's default handling, which returns false for codes it
			// does not know.
			return super.onTransact(code, data, reply, flags);
		}

		/**
		 * Each operation's code is FIRST_CALL_TRANSACTION plus a distinct offset from 0 to 10. For
		 * example, setUploadPaused is +4. Changing an offset on one side only would dispatch calls
		 * to the wrong case.
		 */
		static final int TRANSACTION_addUpload = (IBinder.FIRST_CALL_TRANSACTION + 0);
		static final int TRANSACTION_startAllUpload = (IBinder.FIRST_CALL_TRANSACTION + 6);

		static final int TRANSACTION_startUpload = (IBinder.FIRST_CALL_TRANSACTION + 1);
		static final int TRANSACTION_getUploadInfo = (IBinder.FIRST_CALL_TRANSACTION + 10);
		static final int TRANSACTION_deleteAll = (IBinder.FIRST_CALL_TRANSACTION + 9);
		static final int TRANSACTION_isUploading = (IBinder.FIRST_CALL_TRANSACTION + 3);

		static final int TRANSACTION_isCurrentUpload = (IBinder.FIRST_CALL_TRANSACTION + 2);
		static final int TRANSACTION_deleteUpload = (IBinder.FIRST_CALL_TRANSACTION + 8);

		static final int TRANSACTION_setUploadPaused = (IBinder.FIRST_CALL_TRANSACTION + 4);
		static final int TRANSACTION_setAllPaused = (IBinder.FIRST_CALL_TRANSACTION + 5);

		static final int TRANSACTION_getAllUploadInfos = (IBinder.FIRST_CALL_TRANSACTION + 7);

		private static class Proxy implements IUploadService {
			private IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public void addUpload(UploadInfo info) throws RemoteException {
				// Parcels come from a pool, and the finally block recycles both even when transact
				// or readException throws.
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					// The token must be written first, since enforceInterface on the Stub side
					// reads it before anything else.
					_data.writeInterfaceToken("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
					if ((info != null)) {
						_data.writeInt(1);
						info.writeToParcel(_data, 0);
					} else {
						_data.writeInt(0);
					}
					// Flags 0 make the call synchronous, so it waits until the Stub has written
					// the reply.
					mRemote.transact(Stub.TRANSACTION_addUpload, _data, _reply,
							0);
					// Rethrows on this side an exception the Stub wrote into the reply; otherwise
					// it skips the no-exception header.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void startUpload(String uploadId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
					_data.writeString(uploadId);
					mRemote.transact(Stub.TRANSACTION_startUpload, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void startAllUpload() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
					mRemote.transact(Stub.TRANSACTION_startAllUpload, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public UploadInfo getUploadInfo(String uploadId)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				UploadInfo _result;
				try {
					_data.writeInterfaceToken("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
					_data.writeString(uploadId);
					mRemote.transact(Stub.TRANSACTION_getUploadInfo, _data,
							_reply, 0);
					_reply.readException();
					// A marker of 0 means the service returned null, so no UploadInfo data
					// follows.
					if ((0 != _reply.readInt())) {
						_result = UploadInfo.CREATOR.createFromParcel(_reply);
					} else {
						_result = null;
					}

				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void deleteAll() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
					mRemote.transact(Stub.TRANSACTION_deleteAll, _data, _reply,
							0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isUploading() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
					mRemote.transact(Stub.TRANSACTION_isUploading, _data,
							_reply, 0);
					_reply.readException();
					// Decodes the int the Stub wrote: nonzero is true.
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void deleteUpload(String uploadId) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
					_data.writeString(uploadId);
					mRemote.transact(Stub.TRANSACTION_deleteUpload, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public boolean isCurrentUpload(String uploadId)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				boolean _result;
				try {
					_data.writeInterfaceToken("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
					_data.writeString(uploadId);
					mRemote.transact(Stub.TRANSACTION_isCurrentUpload, _data,
							_reply, 0);
					_reply.readException();
					_result = (0 != _reply.readInt());
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}

			@Override
			public void setUploadPaused(String uploadId, boolean doubleClick)
					throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
					_data.writeString(uploadId);
					// Encoded as 1 or 0, and read back on the Stub side as 0 != readInt().
					_data.writeInt(((doubleClick) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_setUploadPaused, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public void setAllPaused(boolean paused) throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				try {
					_data.writeInterfaceToken("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
					_data.writeInt(((paused) ? (1) : (0)));
					mRemote.transact(Stub.TRANSACTION_setAllPaused, _data,
							_reply, 0);
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

			@Override
			public List<UploadInfo> getAllUploadInfos() throws RemoteException {
				Parcel _data = Parcel.obtain();
				Parcel _reply = Parcel.obtain();
				List<UploadInfo> _result;
				try {
					_data.writeInterfaceToken("com.zaldavan.orm.lib.cibase.upload.aidl.IUploadService");
					mRemote.transact(Stub.TRANSACTION_getAllUploadInfos, _data,
							_reply, 0);
					_reply.readException();
					// Rebuilds a new list from the count-prefixed entries using
					// UploadInfo.CREATOR.
					_result = _reply.createTypedArrayList(UploadInfo.CREATOR);
				} finally {
					_reply.recycle();
					_data.recycle();
				}
				return _result;
			}
		}
	}

}

/*
 * Stand-in for JPushLocalNotification of the JPush Android client (not served by any registry
 * here): a notification the client posts itself at broadcastTime (milliseconds since the epoch).
 */
package cn.jpush.android.data;

public class JPushLocalNotification {
    private String title;
    private String content;
    private long notificationId;
    private long broadcastTime;
    private String extras;

    /** Every notification is posted in one plain style, so the builder id is not kept. */
    public void setBuilderId(long builderId) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public void setBroadcastTime(long broadcastTime) {
        this.broadcastTime = broadcastTime;
    }

    public void setExtras(String extras) {
        this.extras = extras;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public long getNotificationId() {
        return notificationId;
    }

    public long getBroadcastTime() {
        return broadcastTime;
    }

    public String getExtras() {
        return extras;
    }
}

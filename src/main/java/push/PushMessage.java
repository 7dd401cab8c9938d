/*
 * Holds one push message as public fields, plus the constant ids, type codes, status bits and key
 * names used to describe it. Messages order themselves by timestamp string, newest first, and
 * isRead tests a bit of the status byte.
 */
package push;

import android.text.TextUtils;

public class PushMessage implements Comparable<PushMessage>
{
    /**
     * Welcome messages use negative string ids, which are distinct from any id made only of
     * digits.
     */
    public static final String WELCOME_MSG_ID_PUBLIC = "-1";
    public static final String WELCOME_MSG_ID_PRIVATE = "-2";
    public static final String WELCOME_MSG_ID_MYGOV_ACCOUNT = "-3";

    public static final String DETAIL_FILE_EXT = ".msg";

    /**
     * Values for typeFlag; IS_ANY sits outside the two real flags, so it can be used as a
     * wildcard.
     */
    public static final byte IS_PUBLIC = 0;
    public static final byte IS_PRIVATE = 1;
    public static final byte IS_ANY = 127;

    public static final String COL_ID = "id";
    public static final String COL_SUBJECT = "subject";
    public static final String COL_TS = "timestamp";
    public static final String COL_KEY = "key";
    public static final String COL_LANG = "lang";
    public static final String COL_TYPE = "type";
    public static final String COL_SOURCE = "source";
    public static final String COL_ISPRIVATE = "isprivate";
    public static final String COL_MSG = "message";
    public static final String COL_STATUS = "status";

    public static final String JSON_TYPE = "type";
    public static final String JSON_TYPE_PARAGRAPH = "P";
    public static final String JSON_TYPE_BUTTON = "BTN";
    public static final String JSON_TYPE_LINK = "A";
    public static final String JSON_TYPE_IMG = "I";
    public static final String JSON_BODY = "body";
    public static final String JSON_VAL = "val";
    public static final String JSON_ALT = "alt";
    public static final String JSON_RESIZE = "resize";

    /**
     * Status is a bit mask. STATUS_DELETED sets all eight bits, so the read bit is included in it.
     */
    public static final int STATUS_READ = 1;
    public static final int STATUS_DELETED = 255;

    public static final String TYPE_ADHOC = "A";
    public static final String TYPE_MSG = "M";
    public static final String TYPE_WELCOME = "WC";

    public static final String TYPE_ENCRYPTED = "P";
    public static final String TYPE_EXT = "E";

    public String messageId;
    public String subject;
    public String timestamp;
    /**
     * A new message starts as a plain TYPE_MSG.
     */
    public String upperType = TYPE_MSG;

    public String key;
    public String text;
    public String language;
    /**
     * Defaults to public and unread until the fields are set.
     */
    public byte typeFlag = IS_PUBLIC;
    public byte status = 0;

    // Used for shared msg
    public String shareContent = "";

    public String source;

    /**
     * Builds a one-line bracketed dump of every field, with typeFlag printed as its number under
     * the label isPrivate.
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("id:[").append(messageId);
        sb.append("] subject:[").append(subject);
        sb.append("] timestamp:[").append(timestamp);
        sb.append("] type:[").append(upperType);
        sb.append("] lang:[").append(language);
        sb.append("] status:[").append(status);
        sb.append("] message:[").append(text);
        sb.append("] key:[").append(key);
        sb.append("] source:[").append(source);
        sb.append("]share:[").append(shareContent);
        sb.append("]isPrivate:[").append(typeFlag);
        sb.append("]");
        return sb.toString();
    }

    /**
     * Tests only the low bit. For example, status 3 gives 3 & 1 = 1 and counts as read, while
     * status 2 gives 0 and counts as unread.
     */
    public boolean isRead()
    {
        return (status & PushMessage.STATUS_READ) > 0;
    }

    @Override
    public int compareTo(PushMessage inMsg)
    {
        // A null argument sorts before this message.
        if (inMsg == null)
        {
            return 1;
        }
        // A message with an empty or null timestamp sorts before one that has a timestamp; two
        // such messages are equal.
        if (TextUtils.isEmpty(inMsg.timestamp))
        {
            return TextUtils.isEmpty(timestamp) ? 0 : 1;
        }
        if (TextUtils.isEmpty(timestamp))
        {
            return -1;
        }
        // The arguments are reversed, so the later timestamp comes first. For example, with this
        // "100" and other "200", "200".compareTo("100") > 0 and this message sorts after. Strings
        // are compared character by character.
        return inMsg.timestamp.compareTo(timestamp);
    }
}

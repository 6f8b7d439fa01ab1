package cn.com.obrafen.ideat.utils;

import android.content.Context;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.obrafen.ideat.R;

import java.util.Arrays;
import java.util.List;

public class MessageCenter {

    // types of alert message.
    // suppose there are only these three types for clients from web service.
    public static final int TYPE_ERROR = 0;
    public static final int TYPE_WARNING = 1;
    public static final int TYPE_INFO = 2;

    private static final int INVALID_TYPE = -1;

    // static instance of MessageCenter.
    private static MessageCenter sInstance;

    private Context mContext;

    private int[] mBgColors;
    private int[] mIconDrawables;

    private static final String TAG = MessageCenter.class.getSimpleName();

    private final List<String> VALID_ERROR_MESSAGE_TYPE =
            Arrays.asList("error", "failed");
    private final List<String> VALID_WARNING_MESSAGE_TYPE =
            Arrays.asList("warning");
    private final List<String> VALID_INFO_MESSAGE_TYPE =
            Arrays.asList("info", "success");

    private MessageCenter(Context context) {
        mContext = context;

        mBgColors = new int[3];
        mIconDrawables = new int[3];

        Resources res = mContext.getResources();

        mBgColors[TYPE_ERROR] = res.getColor(R.color.error_grey);
        mBgColors[TYPE_WARNING] = res.getColor(R.color.error_grey);
        mBgColors[TYPE_INFO] = res.getColor(R.color.success_red);

        mIconDrawables[TYPE_ERROR] = R.drawable.ic_message_error;
        mIconDrawables[TYPE_WARNING] = R.drawable.ic_message_error;
        mIconDrawables[TYPE_INFO] = R.drawable.ic_message_success;
    }

    public static void initiate(Context context) {
        if (sInstance == null) {
            sInstance = new MessageCenter(context);
        }
    }

    private Context getContext() {
        return mContext;
    }

    private boolean checkTypeRange(int type) {
        return type >= TYPE_ERROR && type <= TYPE_INFO;
    }

    private static int convertTypeFromString(String typeString) {
        int ret = INVALID_TYPE;

        String lowerCaseTypeString = typeString.toLowerCase();

        if (sInstance.VALID_ERROR_MESSAGE_TYPE.contains(lowerCaseTypeString)) {
            ret = TYPE_ERROR;
        } else if (sInstance.VALID_WARNING_MESSAGE_TYPE.contains(lowerCaseTypeString)) {
            ret = TYPE_WARNING;
        } else if (sInstance.VALID_INFO_MESSAGE_TYPE.contains(lowerCaseTypeString)) {
            ret = TYPE_INFO;
        }

        return ret;
    }

    /**
     * client is suggested to use off-line string resource
     * @param typeString a string indicating type of message
     * @param msgResId a string resource Id
     */
    public static void showMessage(String typeString, int msgResId) {
        String msg = sInstance.getContext().getString(msgResId);

        showMessage(typeString, msg);
    }

    /**
     * given message is suggested to be a network response
     * @param typeString a string indicating type of message
     * @param message a string of message
     */
    public static void showMessage(String typeString, String message) {
        int type = convertTypeFromString(typeString);

        if (type != INVALID_TYPE) {
            showMessage(type, message);
        }
    }

    /**
     * client is suggested to use off-line string resource
     * @param type int indicating types of messages defined within this Class
     * @param msgResId a string resource Id
     */
    public static void showMessage(final int type, int msgResId) {
        String msg = sInstance.getContext().getString(msgResId);

        showMessage(type, msg);
    }

    /**
     * given message is suggested to be a network response
     * @param type int indicating types of messages defined within this Class
     * @param message a string of message
     */
    public static void showMessage(final int type, String message) {
        if ((sInstance == null) || (!sInstance.checkTypeRange(type))) {
            return;
        }

        // common layout
        View messageRootView = View.inflate(sInstance.getContext(),
                R.layout.message_layout, null);
        // background color
        messageRootView.setBackgroundColor(sInstance.mBgColors[type]);
        // icon
        ImageView messageIcon = (ImageView) messageRootView.findViewById(R.id.message_icon);
        messageIcon.setImageResource(sInstance.mIconDrawables[type]);
        // text
        TextView messageTextView = (TextView) messageRootView.findViewById(R.id.message_layout_msg_text);
        messageTextView.setText(message);

        Toast messageToast = new Toast(sInstance.getContext());
        messageToast.setView(messageRootView);
        messageToast.setDuration(Toast.LENGTH_SHORT);
        messageToast.setGravity(Gravity.FILL_HORIZONTAL | Gravity.TOP , 0, 0);
        messageToast.show();
    }

}

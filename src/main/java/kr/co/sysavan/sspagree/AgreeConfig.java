package kr.co.sysavan.sspagree;

/**
 * Settings of the agreement screen (SSSimpleAgree), set by the host app before it opens it: the
 * preferences file the agreement is kept in, the activity opened after agreeing, and the image
 * shown behind the texts.
 */
public class AgreeConfig
{
    public static String prefName = null;
    public static int imageResId = 0;

    private static Class<?> mainClass = null;

    public static void setMainClass(Class<?> cls) {
        mainClass = cls;
    }

    public static Class<?> getMainClass() {
        return mainClass;
    }
}

package support;

/** String building shared by the channel setup. */
public final class StringHelper {
    private StringHelper() {}

    public static String join(String prefix, int value) {
        return prefix + value;
    }

    public static String concat(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }
}

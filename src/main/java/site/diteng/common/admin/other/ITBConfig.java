package site.diteng.common.admin.other;

/**
 * A kind of document, named by its number's prefix.
 */
public interface ITBConfig {

    /**
     * The prefix; TBType supplies it through the enum's own name().
     */
    String name();
}

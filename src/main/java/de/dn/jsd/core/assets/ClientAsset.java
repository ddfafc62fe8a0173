package de.dn.jsd.core.assets;

/**
 * A piece of frontend code a module ships for its UI, served by the
 * {@link AssetPipeline} under {@code /jsd/assets/}.
 *
 * @param moduleId          owning module
 * @param classpathResource classpath resource to serve
 * @param urlPath           public path the asset is served at
 * @param kind              {@link #KIND_MODULE} or {@link #KIND_STYLESHEET}
 * @param loader            contribution's classloader, or {@code null} for the
 *                          core's own resources
 */
public record ClientAsset(String moduleId, String classpathResource, String urlPath, String kind, ClassLoader loader) {

    /**
     * AssetPipeline itself never reads kind. It only serves by urlPath.
     */
    public static final String KIND_MODULE = "module";
    public static final String KIND_STYLESHEET = "stylesheet";

    /** Core assets; they live on the core classpath. */
    public ClientAsset(String moduleId, String classpathResource, String urlPath, String kind) {
        // With a null loader, AssetPipeline reads the resource through its own class, so a leading
        // slash marks an absolute classpath name.
        this(moduleId, classpathResource, urlPath, kind, null);
    }
}

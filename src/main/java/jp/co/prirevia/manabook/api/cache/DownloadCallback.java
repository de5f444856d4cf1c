package jp.co.prirevia.manabook.api.cache;

import jp.co.prirevia.manabook.api.models.ManabookModel;
import jp.co.prirevia.manabook.api.models.Resource;

/**
 * A generic download callback. Classes implementing this interface may be used to
 * take action when a resource download completes.
 */
public interface DownloadCallback {

    /**
     * Called when a resource download progresses with its current progress percent.
     *
     * @param model Model being downloaded.
     * @param resource Current resource download.
     * @param percent Current progression.
     */
    void progress(ManabookModel model, Resource resource, long percent);

    /**
     * Called when a resource download completed successfully.
     *
     * @param model Model being downloaded.
     * @param resource Current downloaded resource.
     */
    void success(ManabookModel model, Resource resource);

    /**
     * Called when a resource download could not complete due to a failure.
     *
     * @param model Model being downloaded.
     * @param resource Current resource download.
     * @param error Error raised during download.
     */
    void failure(ManabookModel model, Resource resource, DownloadException error);

}

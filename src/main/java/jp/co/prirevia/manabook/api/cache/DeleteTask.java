/*
 * Deletes one resource of a model from the cache, removing the attachment first and then its
 * preview, and sets the resource's status to DELETED or FAILED. Every outcome is reported to the
 * optional callback before the task returns or throws. Parent tasks that run it through invokeAll
 * therefore receive the same DeleteException as the cause of an ExecutionException.
 */
package jp.co.prirevia.manabook.api.cache;

import java.util.concurrent.Callable;

import jp.co.prirevia.manabook.api.error.ManabookException;
import jp.co.prirevia.manabook.api.models.ManabookModel;
import jp.co.prirevia.manabook.api.models.Resource;

public class DeleteTask implements Callable<Object> {

    private final ManabookModel mModel;
    private final Resource mResource;
    private final ManabookCache mCache;
    private final DeleteCallback mCallback;
    /**
     * Creates a delete task for a document resource.
     *
     * @param model    source document model
     * @param resource resource to delete.
     * @param cache    shared document cache
     * @param callback callback for success or failure notifications
     */
    private DeleteTask(ManabookModel model, Resource resource, ManabookCache cache, DeleteCallback callback) {
        if (model == null) {
            throw new NullPointerException("document object is not set");
        }

        if (resource == null) {
            throw new NullPointerException("resource is not set");
        }

        if (cache == null) {
            throw new NullPointerException("cache is not set");
        }

        mModel = model;
        mResource = resource;
        mCache = cache;
        mCallback = callback;
    }


    @Override
    public Object call() throws DeleteException {
        // If the attachment delete throws, the preview delete is not attempted. The status becomes
        // DELETED only after both deletes return.
        try {
            deleteResource();
            deletePreview();
            mResource.setStatus(ManabookModel.Status.DELETED);
            if (mCallback != null) {
                mCallback.success(mModel, mResource);
            }
            return null;
        } catch (DeleteException ex) {
            mResource.setStatus(ManabookModel.Status.FAILED);
            if (mCallback != null) {
                mCallback.failure(mModel, mResource, ex);
            }
            throw ex;
        } catch (ManabookException mex) {
            mResource.setStatus(ManabookModel.Status.FAILED);
            DeleteException exception = new DeleteException("Failed to update checksum of deleted resource", mex);
            if (mCallback != null) {
                mCallback.failure(mModel, mResource, exception);
            }
            throw exception;
        }
    }

    private void deleteResource() throws DeleteException {
        mCache.deleteAttachment(mModel, mResource);
    }

    private void deletePreview() throws DeleteException {
        mCache.deletePreview(mModel, mResource);
    }

    /**
     * Builder class for {@link jp.co.prirevia.manabook.api.cache.DeleteTask}
     */
    public static class Builder {
        private DeleteCallback mBuilderCallback = null;
        private ManabookCache mBuilderCache = null;
        private Resource mBuilderResource = null;
        private ManabookModel mBuilderModel = null;

        public Builder model(ManabookModel model) {
            mBuilderModel = model;
            return this;
        }

        public Builder resource(Resource resource) {
            mBuilderResource = resource;
            return this;
        }

        public Builder cache(ManabookCache cache) {
            mBuilderCache = cache;
            return this;
        }

        public Builder callback(DeleteCallback callback) {
            mBuilderCallback = callback;
            return this;
        }

        /**
         * The constructor rejects a missing model, resource or cache with a NullPointerException.
         * The callback may stay null.
         */
        public DeleteTask build() {
            return new DeleteTask(mBuilderModel, mBuilderResource, mBuilderCache, mBuilderCallback);
        }
    }
}

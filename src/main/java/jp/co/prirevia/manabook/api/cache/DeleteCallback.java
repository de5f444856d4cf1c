/*
 * Receives the outcome of a delete, where the resource argument is null when a whole model is
 * reported.
 */
package jp.co.prirevia.manabook.api.cache;

import jp.co.prirevia.manabook.api.models.ManabookModel;
import jp.co.prirevia.manabook.api.models.Resource;

public interface DeleteCallback {
    void success(ManabookModel model, Resource resource);
    void failure(ManabookModel model, Resource resource, DeleteException ex);
}

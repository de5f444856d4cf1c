package jp.co.prirevia.manabook.api.cache;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.TransactionalTask;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.android.AndroidContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.prirevia.manabook.api.converter.ManabookMapper;
import jp.co.prirevia.manabook.api.error.ManabookException;
import jp.co.prirevia.manabook.api.error.ManabookNotFoundException;
import jp.co.prirevia.manabook.api.models.Book;
import jp.co.prirevia.manabook.api.models.Category;
import jp.co.prirevia.manabook.api.models.Fact;
import jp.co.prirevia.manabook.api.models.ManabookModel;
import jp.co.prirevia.manabook.api.models.Page;
import jp.co.prirevia.manabook.api.models.Question;
import jp.co.prirevia.manabook.api.models.Resource;
import jp.co.prirevia.manabook.api.models.User;

import okio.Buffer;

/**
 * The ManabookCache class abstracts the caching of all data received by Manabook.  The backing
 * data store is Couchbase Lite and this class encapsulates a typical CRUD cycle and exposes a set of
 * helper methods in order to retrieve frequently requested data.
 */
public class ManabookCache {
    private static final String DEFAULT_NAME = "manabook";
    /**
     * DATABASES and REFCOUNT always hold the same set of names. Both are guarded by synchronizing
     * on DATABASES.
     */
    private static final Map<String, ManabookCache> DATABASES = new HashMap<>();
    private static final Map<String, Integer> REFCOUNT = new HashMap<>();
    private static final List<User> EMPTY_USER_LIST = Collections.unmodifiableList(new ArrayList<User>());
    private static final List<Book> EMPTY_BOOK_LIST = Collections.unmodifiableList(new ArrayList<Book>());
    /**
     * mCouch represents the Couchbase object that is responsible for managing the control of each
     * database object.
     */
    private static Manager mCouch;

    /**
     * mDb gives access to the couchbase database of this cache.
     */
    private final Database mDb;

    /**
     * objectMapper abstracts the translation of data between Couchbase and the models.
     */
    private final ManabookMapper objectMapper;

    /**
     * Context is Android's link to the calling class.
     */
    private final Context mCtx;

    /**
     * mName gives access to the current database.
     */
    private final String mName;

    /**
     * Return a database using the given context, the cache keeps track of references and will
     * manage the closing of resources, depending on the references of the databases that are
     * currently open.
     *
     * @param context the Android user context
     * @return a ManabookCache with the given name
     */
    public static ManabookCache getCache(Context context) {
        return getCache(context, DEFAULT_NAME);
    }

    /**
     * Return a database using the given context and name, the cache keeps track of references and will
     * manage the closing of resources, depending on the references of the databases that are
     * currently open.
     *
     * @param context the Android user context
     * @param name    the name of the database
     * @return a ManabookCache with the given name
     */
    public static ManabookCache getCache(Context context, String name) {
        if (context == null || name == null) {
            throw new NullPointerException();
        }
        synchronized (DATABASES) {
            // One Manager is shared by every open cache. It is created lazily with the application
            // context, so no Activity context is retained by this static field.
            if (mCouch == null) {
                try {
                    mCouch = new Manager(new AndroidContext(context.getApplicationContext()), Manager.DEFAULT_OPTIONS);
                } catch (IOException e) {
                    throw new ManabookException("Failed to create couchdb manager", e);
                }
            }
            ManabookCache cache;

            // Every getCache must be paired with one closeCache. A name opened twice has a count
            // of 2 and needs two closes before it is released.
            if (DATABASES.containsKey(name)) {
                cache = DATABASES.get(name);
                Integer refcount = REFCOUNT.get(name);
                REFCOUNT.put(name, refcount + 1);
            } else {
                cache = new ManabookCache(context.getApplicationContext(), mCouch, name);
                DATABASES.put(name, cache);
                REFCOUNT.put(name, 1);
            }
            return cache;
        }
    }

    /**
     * Close an open cache class, close only after all references reach 0.
     *
     * @param cache the cache to close
     */
    public static void closeCache(ManabookCache cache) {
        if (cache == null) {
            throw new NullPointerException();
        }
        synchronized (DATABASES) {
            String name = cache.getName();
            if (!DATABASES.containsKey(name)) {
                throw new IllegalStateException("Tried to close non existing database " + name);
            }
            // Only the instance registered under this name may be closed. Any other instance with
            // the same name is rejected.
            if (!cache.equals(DATABASES.get(name))) {
                throw new IllegalStateException("Database references do not match " + name);
            }
            // The count is decremented and the entry dropped at zero. For example, after getCache,
            // getCache, closeCache the count is 1, and the next close removes the name.
            Integer count = REFCOUNT.get(name);
            count--;
            if (count == 0) {
                DATABASES.remove(name);
                REFCOUNT.remove(name);
            } else {
                REFCOUNT.put(name, count);
            }
            // When the last cache is released the shared Manager is closed and cleared, so the
            // next getCache builds a new one.
            if (DATABASES.isEmpty()) {
                mCouch.close();
                mCouch = null;
            }
        }
    }

    /**
     * Get the current database count
     *
     * @return the current database count
     */
    public static int getDatabaseCount() {
        synchronized (DATABASES) {
            return DATABASES.size();
        }
    }

    /**
     * PRIVATE ManabookCache constructor.  Open and initialise the database, using the default name.
     *
     * @param context the Android user context
     */
    private ManabookCache(@NonNull Context context, @NonNull Manager manager) {
        this(context, manager, DEFAULT_NAME);
    }

    /**
     * PRIVATE ManabookCache constructor.  Open and initialise the database with the given name.
     *
     * @param context the Android user context
     * @param name    the name of the database
     */
    private ManabookCache(@NonNull Context context, @NonNull Manager manager, @NonNull String name) {
        mCtx = context;
        mName = name;
        objectMapper = new ManabookMapper();
        try {
            mDb = manager.getDatabase(name);
            // Each view is named after the model's simple class name. The version string must
            // change whenever the map function changes, otherwise Couchbase Lite keeps serving the
            // index built by the old map.
            createIndex(mDb, User.class, "1");
            createIndex(mDb, Book.class, "1");
            createIndex(mDb, Question.class, "1");
            createIndex(mDb, Fact.class, "1");
            createIndex(mDb, Category.class, "1");
        } catch (CouchbaseLiteException e) {
            throw new ManabookException("Failed to open couch manager", e);
        }
    }

    /**
     * Get the name of the current database.
     *
     * @return the name of the current database.
     */
    public @NonNull
    String getName() {
        return mName;
    }

    /**
     * Return the Android Context for this class.
     *
     * @return the current context, so we can get files from storage.
     */
    public @NonNull
    Context getContext() {
        return mCtx;
    }

    /**
     * Get an attachment input stream, in the save function this class will
     * convert all resources into a file reference which we should return
     * so we can use it to stream a resource.
     *
     * @param model    the model that this resource is related to
     * @param resource the resource that we want to get an input stream from
     * @return an attachment as an inputstream
     */
    public @NonNull
    InputStream getAttachment(@NonNull ManabookModel model, @NonNull Resource resource) {
        String filename = resourceFilename(model, resource);
        // Convert any image which was previously in the address space in the old version of the
        // cache to the local storage file system
        convert(resource.getTypeName() + "-" + resource.getId(), filename);
        return getAttachment(filename);
    }

    /**
     * Get an attachment file reference
     *
     * @param model    the model that this resource is related to
     * @param resource the resource that we want to get a file reference from
     * @return the file reference
     */
    public @NonNull
    File getFileAttachment(@NonNull ManabookModel model, @NonNull Resource resource) {
        String filename = resourceFilename(model, resource);
        // Convert any image which was previously in the address space in the old version of the
        // cache to the local storage file system
        convert(resource.getTypeName() + "-" + resource.getId(), filename);
        return getFileAttachment(filename);
    }

    /**
     * Get a preview for a resource
     *
     * @param model    the model that this resource is related to
     * @param resource the resource that we want to get a preview from
     * @return a InputStream for this resource preview
     */
    public @NonNull
    InputStream getPreview(@NonNull ManabookModel model, @NonNull Resource resource) {
        String filename = previewFilename(model, resource);

        return getAttachment(filename);
    }

    /**
     * Get the file reference of the supplied filename
     *
     * @param filename the filename
     * @return a File object to the requested file
     */
    public @NonNull
    File getFileAttachment(@NonNull String filename) {
        if (filename == null) {
            throw new NullPointerException("Missing filename parameter");
        }

        return new File(mCtx.getFilesDir(), filename);
    }

    /**
     * Get an attachment input stream, in the save function this class will
     * convert all resources into a file reference which we should return
     * so we can use it to stream a resource.
     *
     * @param filename the filename
     * @return an InputStream of the requested file
     */
    public @NonNull
    InputStream getAttachment(@NonNull String filename) {
        if (filename == null) {
            throw new NullPointerException("Missing filename parameter");
        }

        try {
            // Files live in the app's private files directory, the same directory
            // getFileAttachment points at. Android rejects a name containing a path separator, so
            // ids with '/' cannot be used in filenames.
            return mCtx.openFileInput(filename);
        } catch (FileNotFoundException e) {
            throw new ManabookNotFoundException("Failed to get attachment", e);
        }
    }

    /**
     * Delete a resource file from the filesystem
     *
     * @param model    the model that this resource is related to
     * @param resource the resource that we want to get a preview from
     */
    public void deleteAttachment(@NonNull ManabookModel model, @NonNull Resource resource) {
        deleteAttachment(resourceFilename(model, resource));
    }

    /**
     * Delete a preview file from the filesystem
     *
     * @param model    the model that this resource is related to
     * @param resource the resource that we want to get a preview from
     */
    public void deletePreview(@NonNull ManabookModel model, @NonNull Resource resource) {
        deleteAttachment(previewFilename(model, resource));
    }

    /**
     * Try to convert from an older cache format to the new cache format
     *
     * @param oldFilename the old filename
     * @param newFilename the new filename
     */
    private void convert(@NonNull String oldFilename, @NonNull String newFilename) {
        List<String> filenames = Arrays.asList(mCtx.fileList());
        Buffer buffer = new Buffer();

        // The whole file is read into memory before being written under the new name. The old file
        // is deleted only after the copy has finished; on an IOException it is left in place and
        // nothing is reported.
        if (filenames.contains(oldFilename)) {
            try {
                try (InputStream in = mCtx.openFileInput(oldFilename)) {
                    buffer.readFrom(in);
                }
                try (FileOutputStream out = mCtx.openFileOutput(newFilename, mCtx.MODE_PRIVATE)) {
                    buffer.copyTo(out);
                }
                buffer.flush();
                mCtx.deleteFile(oldFilename);
            } catch (IOException e) {
                // Oh don't care
            } finally {
                buffer.close();
            }
        }
    }

    /**
     * Delete an attachment using the given filename.
     *
     * @param filename the filename of the attachment
     */
    public void deleteAttachment(@NonNull String filename) {
        if (filename == null) {
            throw new NullPointerException("filename cannot be null");
        }
        // A missing file is not an error, and its checksum document is left untouched in that
        // case.
        if (!existsAttachment(filename)) {
            return;
        }
        if (!mCtx.deleteFile(filename)) {
            throw new DeleteException("Failed to delete resource " + filename);
        }
        try {
            // An empty checksum is never treated as up to date by checkChecksum. A deleted
            // attachment is therefore downloaded again on the next check.
            updateChecksum(filename, "");
        } catch (CouchbaseLiteException e) {
            throw new DeleteException("Failed to reset resource " + filename + " checksum", e);
        }
    }

    /**
     * Test if the filename exists
     *
     * @param filename the filename to check
     * @return true if the file exists, false if the file does not exist.
     */
    public boolean existsAttachment(@NonNull String filename) {
        if (filename == null) {
            throw new NullPointerException("filename cannot be null");
        }
        final String[] filenames = mCtx.fileList();
        for (int i = 0; i < filenames.length; i++) {
            if (filenames[i].equals(filename)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set the preview for the given model and resource
     *
     * @param model    the model that we will set the preview for
     * @param resource the resource that we will set the preview for
     * @param checksum the md5 of the attachment
     * @param data     the inputstream data
     */
    public void setPreview(@NonNull ManabookModel model, @NonNull Resource resource, @NonNull String checksum, @NonNull InputStream data) {
        String filename = previewFilename(model, resource);

        setAttachment(filename, checksum, data);
    }

    /**
     * Set the attachment for the given model and resource
     *
     * @param model    the model that we will set the preview for
     * @param resource the resource that we will set the preview for
     * @param checksum the md5 of the attachment
     * @param data     the inputstream data
     */
    public void setAttachment(@NonNull ManabookModel model, @NonNull Resource resource, @NonNull String checksum, @NonNull InputStream data) {
        String filename = resourceFilename(model, resource);
        setAttachment(filename, checksum, data);
    }

    /**
     * Set an attachment for the supplied filename
     *
     * @param filename the filename for the attachment
     * @param checksum the md5 checksum
     * @param data     the inputstream data
     */
    synchronized private void setAttachment(@NonNull String filename, @NonNull String checksum, @NonNull InputStream data) {
        if (filename == null) {
            throw new NullPointerException("Missing filename");
        }
        if (checksum == null) {
            throw new NullPointerException("Missing checksum");
        }
        if (data == null) {
            throw new NullPointerException("Misisng data");
        }
        String actualChecksum;
        Buffer buffer = new Buffer();
        MessageDigest md5digest;

        try {
            DigestInputStream digestStream = new DigestInputStream(data, MessageDigest.getInstance("MD5"));

            buffer.readFrom(digestStream);
            // The file is written before the checksum is checked. On a mismatch it is removed
            // again below, so a failed download never leaves a file behind under its final name.
            try (FileOutputStream out = mCtx.openFileOutput(filename, mCtx.MODE_PRIVATE)) {
                buffer.copyTo(out);
            }
            buffer.flush();

            md5digest = digestStream.getMessageDigest();
            actualChecksum = digestToString(md5digest.digest());

            // Drop the stored file when its checksum does not match the expected one
            if (!checksum.trim().equals(actualChecksum.trim())) {
                // deleteAttachment also resets the stored checksum to an empty string, so
                // checkChecksum reports this file as stale afterwards.
                deleteAttachment(filename);
                throw new IOException("Checksum failed for resource " + filename + " expected " + checksum + " got "
                        + actualChecksum);
            }
            // The checksum is recorded only after the data has been verified. A stored checksum
            // therefore always belongs to a file that once matched it.
            updateChecksum(filename, checksum);
        } catch (IOException e) {
            throw new ManabookException("Failed to get attachment", e);
        } catch (NoSuchAlgorithmException e) {
            throw new ManabookException("No such algorithm exception", e);
        } catch (CouchbaseLiteException e) {
            throw new ManabookException("Failed to store attachment checksum", e);
        } finally {
            buffer.close();
        }
    }

    /**
     * Update the local DB entry for the given resource with the given checksum
     *
     * @param filename the filename of the resource
     * @param checksum the checksum of the resource
     * @throws CouchbaseLiteException when the document cannot be stored
     */
    private void updateChecksum(@NonNull String filename, @NonNull String checksum) throws CouchbaseLiteException {
        if (filename == null) {
            throw new NullPointerException();
        }
        if (checksum == null) {
            throw new NullPointerException();
        }
        Map<String, Object> properties = new HashMap<>();

        properties.put("checksum", checksum);
        // getDocument creates the document if it does not exist. Checksum documents are keyed by
        // the bare filename, not by the "Class::id" form. They have no typeName property, so no
        // view created by createIndex emits them.
        Document document = mDb.getDocument(filename);

        // The current revision id must be passed, or putProperties is rejected as a conflict. For
        // a new document this is null, which creates the first revision.
        properties.put("_rev", document.getCurrentRevisionId());
        document.putProperties(properties);
    }

    /**
     * Check if the preview has the same checksum as stored in the DB, if the checksum matches,
     * it will return true.  The preview data is not checked.
     *
     * @param model    the model that contains the preview
     * @param resource the resource to check
     * @param checksum the checksum provided by the server
     * @return true if the preview has the same checksum, false if it does not.
     */
    public boolean checkPreviewChecksum(@NonNull ManabookModel model, @NonNull Resource resource,
                                        @NonNull String checksum) {
        String filename = previewFilename(model, resource);

        return checkChecksum(filename, checksum);
    }

    /**
     * Check if the resource has the same checksum as stored in the DB, if the checksum matches,
     * it will return true.  The resource file data is not checked.
     *
     * @param model    the model that contains the resource
     * @param resource the resource to check
     * @param checksum the checksum provided by the server
     * @return true if the resource has the same checksum, false if it does not.
     */
    public boolean checkResourceChecksum(@NonNull ManabookModel model, @NonNull Resource resource,
                                         @NonNull String checksum) {
        String filename = resourceFilename(model, resource);

        return checkChecksum(filename, checksum);
    }

    /**
     * Check if the given resource has the same checksum as stored in the DB, if the checksum matches,
     * it will return true.
     *
     * @param filename the filename of the resource to search for
     * @param checksum the checksum provided by the service
     * @return true if the resource is still up to date, false if it is not.
     */
    private boolean checkChecksum(@NonNull String filename, @NonNull String checksum) {
        if (filename == null) {
            throw new NullPointerException();
        }
        if (checksum == null) {
            throw new NullPointerException();
        }
        // The stored checksum must be non-empty, must equal the given one, and the file must still
        // exist on disk. Failing any of these returns false, so the caller fetches the data again.
        Document document = mDb.getExistingDocument(filename);
        if (document == null) {
            return false;
        }
        String doc_checksum = (String) document.getProperty("checksum");
        if (TextUtils.isEmpty(doc_checksum)) {
            return false;
        }
        if (!doc_checksum.equals(checksum)) {
            return false;
        }
        // We will also check here if the resource exists on the file system, just in case.
        if (!existsAttachment(filename)) {
            return false;
        }
        return true;
    }

    /**
     * Get the md5sum represented as a string
     *
     * @param md5 the md5sum to turn into a string
     * @return a md5sum string
     */
    private String digestToString(byte[] md5) {
        StringBuffer hexString = new StringBuffer();

        for (int i = 0; i < md5.length; i++) {
            // A byte below 0x10 would produce a single hex digit, so a '0' is prepended. For
            // example, 0x05 becomes "05" and 0xab becomes "ab". A 16-byte MD5 always gives a
            // 32-character string.
            if ((md5[i] & 0xff) < 0x10)
                hexString.append('0');
            hexString.append(Integer.toHexString(0xFF & md5[i]));
        }
        return hexString.toString();
    }

    /**
     * Get the following class (clazz) from the database using the given id from the database.
     *
     * @param id    The unique id (in the context of the resource) model in the database
     * @param clazz the class that the id is related to in the AbstractModel hierarchy
     * @return a resource of the given clazz using the given id
     * @throws ManabookNotFoundException when the resource with the given id is not found
     * @throws ManabookException         when a generic database error occurs
     */
    public <T extends ManabookModel> T get(@NonNull String id, @NonNull Class<T> clazz) {
        if (id == null) {
            throw new NullPointerException("Missing id");
        }
        if (clazz == null) {
            throw new NullPointerException("Missing class type");
        }
        // Document ids are prefixed with the class name, for example "Book::42". This lets a Book
        // and a User share the same id without clashing.
        String uniqId = buildUniqId(id, clazz.getSimpleName());
        Document document = mDb.getExistingDocument(uniqId);
        if (document == null) {
            // No Couchbase error occurred here; a 404 exception is built only to give the
            // not-found case a cause.
            throw new ManabookNotFoundException("resource id " + id + " not found", new CouchbaseLiteException(404));
        }
        Map<String, Object> properties = document.getUserProperties();
        return objectMapper.convertValue(properties, clazz);
    }

    /**
     * Insert the given model into the database, storing it under its unique id.
     *
     * @param resource the resource to put into the database
     * @throws ManabookException if a database error occurs
     */
    public void insert(@NonNull ManabookModel resource) {
        if (resource == null) {
            throw new NullPointerException("Cannot store null objects");
        }
        // The model is converted into a flat property map. In insert it replaces every user
        // property of the document, so fields missing from the map are dropped.
        Map properties = objectMapper.convertValue(resource.getType().cast(resource), Map.class);
        try {
            // Make sure the uniq id is unique and not just unique in type
            String uniqId = buildUniqId(resource.getId(), resource.getTypeName());
            Document document = mDb.getDocument(uniqId);
            // Passing the current revision id makes insert overwrite an existing document instead
            // of failing with a conflict. For a new document the id is null.
            properties.put("_rev", document.getCurrentRevisionId());
            document.putProperties(properties);
        } catch (CouchbaseLiteException e) {
            throw new ManabookException("Failed to create document ", e);
        }
    }

    /**
     * Update the given resource in the database, this method will update the given resource with the
     * given fields in the objectMapper.  This does not clear the existing fields.
     *
     * @param resource the resource to placed in the database
     * @throws ManabookNotFoundException if the given resource is not found
     * @throws ManabookException         if any error occurs during the attempt to update the resource
     */
    public void update(@NonNull ManabookModel resource) {
        if (resource == null) {
            throw new NullPointerException("Cannot store null objects");
        }
        final Map properties = objectMapper.convertValue(resource.getType().cast(resource), Map.class);
        try {
            // Make sure the uniq id is unique and not just unique in type
            String uniqId = buildUniqId(resource.getId(), resource.getTypeName());
            Document document = mDb.getExistingDocument(uniqId);
            if (document == null) {
                throw new ManabookNotFoundException("Not found " + resource.getTypeName() + " resource with id "
                        + resource.getId(), new CouchbaseLiteException(404));
            }
            // Unlike insert, update merges the new properties over the existing ones. Keys absent
            // from the model keep their stored values.
            document.update(new Document.DocumentUpdater() {
                @Override
                public boolean update(UnsavedRevision newRevision) {
                    Map<String, Object> currentProperties = newRevision.getUserProperties();
                    currentProperties.putAll(properties);
                    newRevision.setUserProperties(currentProperties);
                    return true;
                }
            });
        } catch (IllegalArgumentException e) {
            throw new ManabookException("Failed to create document ", e);
        } catch (NullPointerException e) {
            throw new ManabookException("Failed to create document ", e);
        } catch (ClassCastException e) {
            throw new ManabookException("Failed to create document ", e);
        } catch (CouchbaseLiteException e) {
            throw new ManabookException("Failed to create document ", e);
        }
    }

    /**
     * Upsert, or update and set if it does not exist, this method insures that the given resource exists and
     * and that the resource is up to date.
     *
     * @param resource the resource to upsert
     */
    public void upsert(@NonNull ManabookModel resource) {
        // Locking on mDb makes the exists-check and the chosen insert or update one step for all
        // upsert callers. Direct calls to insert or update do not take this lock.
        synchronized (mDb) {
            if (resource == null) {
                throw new NullPointerException("Cannot store null objects");
            }
            String uniqId = buildUniqId(resource.getId(), resource.getTypeName());
            Document document = mDb.getExistingDocument(uniqId);
            if (document == null) {
                insert(resource);
            } else {
                update(resource);
            }
        }
    }

    /**
     * Delete the given resource from the database.
     *
     * @param resource the resource to delete from the database.
     * @throws NullPointerException      if the given paremeters are null
     * @throws ManabookNotFoundException if the resource is not found in the database
     * @throws ManabookException         when a generic database error occurs
     */
    public void delete(@NonNull ManabookModel resource) {
        if (resource == null) {
            throw new NullPointerException();
        }
        delete(resource.getId(), resource.getType());
    }

    /**
     * Delete the object from the database, this will remove the document completely from the database.
     *
     * @param id    the id of the resource in the database.
     * @param clazz the class of the resource in the database
     * @throws NullPointerException      if the given paremeters are null
     * @throws ManabookNotFoundException if the resource is not found in the database
     * @throws ManabookException         when a generic database error occurs
     */
    public void delete(@NonNull String id, @NonNull Class<?> clazz) {
        if (id == null || clazz == null) {
            throw new NullPointerException();
        }
        try {
            String uniqId = buildUniqId(id, clazz.getSimpleName());
            Document document = mDb.getExistingDocument(uniqId);
            if (document == null) {
                throw new ManabookNotFoundException("resource id " + id + " not found", new CouchbaseLiteException(404));
            }
            // Deleting leaves a tombstone revision. Compacting straight afterwards discards the
            // old revision bodies, at the cost of a compaction per delete.
            document.delete();
            mDb.compact();
        } catch (CouchbaseLiteException e) {
            throw new ManabookException("Failed to delete object ", e);
        }
    }

    /**
     * Insert the passed resources inside the cache, where the resource will be overwritten if it
     * already exists.
     *
     * @param resources the list of resources that needs to be upserted inside the cache.
     * @throws ManabookException if there was an exception whilst inserting the resources into the database.
     */
    public void insertAll(@NonNull List<? extends ManabookModel> resources) {
        if (resources == null) {
            throw new NullPointerException("Cannot store empty list");
        }
        for (ManabookModel resource : resources) {
            upsert(resource);
        }
    }

    /**
     * Get the count of the current resources for the given class
     *
     * @param clazz the class that we want the count for
     * @return the count of the given class
     */
    public int getCount(@NonNull Class<?> clazz) {
        if (clazz == null) {
            throw new NullPointerException();
        }
        try {
            // The count is the number of rows the view emits, that is, non-deleted documents of
            // this type.
            QueryEnumerator query = mDb.getView(clazz.getSimpleName()).createQuery().run();
            return query.getCount();
        } catch (CouchbaseLiteException e) {
            throw new ManabookException(e);
        }
    }

    /**
     * Get the quantity of the Book objects inside the cache
     *
     * @return the number of <code>Book</code> objects inside the cache.
     */
    public int getBookCount() {
        return getCount(Book.class);
    }

    /**
     * Retrieves list of all {@link Book} objects inside the cache.
     *
     * @return unmodifiable list of {@link Book} objects inside the cache, empty if none are found.
     * @throws RuntimeException when the database query fails.
     */
    public List<Book> getBooks() {
        List<Book> books = new ArrayList<>();
        try {
            QueryEnumerator query = mDb.getView(Book.class.getSimpleName()).createQuery().run();
            books = new ArrayList<>(query.getCount());
            while (query.hasNext()) {
                // The view key is the model's own id. If the document vanishes between the query
                // and this get, ManabookNotFoundException propagates out of the loop.
                Book book = get((String) query.next().getKey(), Book.class);
                books.add(book);
            }
        } catch (CouchbaseLiteException e) {
            throw new RuntimeException(e);
        }
        return Collections.unmodifiableList(books);
    }

    /**
     * Retrieves list of {@link Book} objects inside the cache, with `bookIds` specified If The array is empty
     * bookIds an unmodifiable empty {@link List} is returned
     *
     * @return list of {@link Book} objects inside the cache if exists, or an unmodifiable empty {@link List} if
     * not found.
     * @throws RuntimeException when bookIds array is null.
     */
    public List<Book> getBooks(List<String> bookIds) {
        if (bookIds == null) {
            throw new NullPointerException();
        }
        // For an empty id list the shared unmodifiable empty list is returned; otherwise a new
        // ArrayList is returned.
        List<Book> result = EMPTY_BOOK_LIST;
        if (bookIds.size() > 0) {
            result = new ArrayList<>(bookIds.size());
            for (String id : bookIds) {
                // A missing id throws here, whereas getQuestions skips questions that are not
                // found.
                Book book = get(id, Book.class);
                result.add(book);
            }
        }
        return result;
    }

    /**
     * Get {@link Book} object inside the cache if exists,
     *
     * @param bookId id of the object {@link String}
     * @return {@link Book}, if not found a ManabookNotFoundException is thrown
     */
    public Book getBook(String bookId) {
        if (bookId == null) {
            throw new NullPointerException();
        }
        return get(bookId, Book.class);
    }

    /**
     * Retrieves list of {@link Fact} objects from the cache,
     * or empty list if not exists
     *
     * @return list of {@link Fact} objects inside the cache,
     * or an unmodifiable empty {@link List} if not found.
     * @throws RuntimeException when something went wrong
     */
    public List<Fact> getFacts() {
        List<Fact> facts = new ArrayList<>();
        try {
            QueryEnumerator query = mDb.getView(Fact.class.getSimpleName()).createQuery().run();
            facts = new ArrayList<>(query.getCount());
            while (query.hasNext()) {
                Fact fact = get((String) query.next().getKey(), Fact.class);
                facts.add(fact);
            }
        } catch (CouchbaseLiteException e) {
            throw new RuntimeException(e);
        }
        return Collections.unmodifiableList(facts);
    }


    /**
     * Get the quantity of the User objects inside the cache
     *
     * @return the number of <code>User</code> objects inside the cache.
     */
    public int getUserCount() {
        return getCount(User.class);
    }

    /**
     * Retrieves the list of {@link Question} objects from the cache,
     *
     * @param book the book object to get the questions for, cannot be null
     * @return the list of {@link Question} items for the given book from the cache.
     * @throws NullPointerException when the given book is null
     */
    public List<Question> getQuestions(Book book) {
        if (book == null) {
            throw new NullPointerException();
        }
        List<String> questionIds = book.getQuestionIds();
        List<Question> retrievedQuestions = new ArrayList<>(questionIds.size());
        // Missing questions are skipped, so the result can be shorter than the id list and indexes
        // need not line up with it.
        for (String questionId : questionIds) {
            try {
                Question question = get(questionId, Question.class);
                retrievedQuestions.add(question);
            } catch (ManabookNotFoundException e) {
                // Question not found, continue to get the next question.
            }
        }
        return Collections.unmodifiableList(retrievedQuestions);
    }

    /**
     * Retrieves the list of {@link Question} objects from the cache,
     *
     * @param page the page object to get the questions for, cannot be null
     * @return the list of {@link Question} items for the given page from the cache.
     * @throws NullPointerException when the given page is null
     */
    public List<Question> getQuestions(Page page) {
        if (page == null) {
            throw new NullPointerException();
        }
        List<String> questionIds = page.getQuestionIds();
        List<Question> retrievedQuestions = new ArrayList<>(questionIds.size());
        for (String questionId : questionIds) {
            try {
                Question question = get(questionId, Question.class);
                retrievedQuestions.add(question);
            } catch (ManabookNotFoundException e) {
                // Question not found, continue to get the next question.
            }
        }
        return Collections.unmodifiableList(retrievedQuestions);
    }

    /**
     * Retrieves list of the possible relatives of Account object from the cache,
     * or empty list if not exists
     *
     * @return list of possible {@link User} objects related to the Account,
     * or an unmodifiable empty {@link List} if not found.
     * @throws RuntimeException when something went wrong
     */
    public List<User> getChildren() {
        List<User> children = EMPTY_USER_LIST;
        try {
            QueryEnumerator query = mDb.getView(User.class.getSimpleName()).createQuery().run();
            children = new ArrayList<>(query.getCount());
            while (query.hasNext()) {
                User user = get((String) query.next().getKey(), User.class);
                children.add(user);
            }
        } catch (CouchbaseLiteException e) {
            throw new RuntimeException(e);
        }
        // Sorting relies on User being Comparable and fixes the order of the returned list
        // regardless of view order.
        Collections.sort(children);
        return Collections.unmodifiableList(children);
    }

    /**
     * The clearChildren method will either delete all the children from this account in one transaction, or if
     * any of the children cannot be deleted, throw the exception recorded by the task.
     */
    public void clearChildren() {
        ClearTask clearTask = new ClearTask<>(User.class);
        // When run() returns false the transaction is rolled back, so either all users are deleted
        // or none are.
        if (!mDb.runInTransaction(clearTask)) {
            throw clearTask.getException();
        }
    }

    /**
     * Build a uniq id in the context of the database
     *
     * @param id        the unique id inside the resource type context
     * @param className the class name of the resource in the hierarchy
     * @return a unique id in the context of the database
     */
    private String buildUniqId(String id, String className) {
        return className + "::" + id;
    }

    /**
     * Data mangling for ManabookModel and resource
     *
     * @param model    the parent model
     * @param resource the resource for the parent model
     * @return a prefixed filename string for the given model and resource
     */
    private String getFileName(ManabookModel model, Resource resource) {
        return "Resource-" + model.getTypeName() + "-" + model.getId() + "-" +
                resource.getTypeName() + "-" + resource.getId();
    }

    /**
     * Data mangling for ManabookModel and resource
     *
     * @param model    the parent model
     * @param resource the resource for the parent model
     * @return a prefixed filename string for the given model and resource
     */
    private String getPreviewFileName(ManabookModel model, Resource resource) {
        return "Preview-" + model.getTypeName() + "-" + model.getId() + "-" +
                resource.getTypeName() + "-" + resource.getId();
    }

    private void createIndex(Database database, final Class clazz, String version) {
        mDb.getView(clazz.getSimpleName()).setMapReduce(new Mapper() {
            @Override
            public void map(Map<String, Object> document, Emitter emitter) {
                // Deleted documents are skipped so they do not appear in counts or lists.
                if (document.containsKey("_deleted") && (Boolean) document.get("_deleted")) {
                    return;
                }
                String typeName = (String) document.get("typeName");
                // A document is emitted only when its typeName property equals the simple class
                // name of this view. Its "id" property becomes the row key, which get() turns back
                // into "Class::id".
                if ((clazz.getSimpleName()).equals(typeName)) {
                    emitter.emit(document.get("id"), null);
                }
            }
        }, null, version);
    }

    public void compact() throws ManabookException {
        try {
            mDb.compact();
        } catch (CouchbaseLiteException e) {
            throw new ManabookException("Exception compacting database", e);
        }
    }

    private String resourceFilename(ManabookModel model, Resource resource) {
        if (model == null || resource == null) {
            throw new NullPointerException();
        }
        // For example, a Book with id "42" and a resource of type "Image" with id "7" gives
        // "Resource-Book-42-Image-7". Previews use the same pattern with a "Preview-" prefix, so
        // they never collide with resources.
        return "Resource-" + model.getTypeName() + "-" + model.getId() + "-" +
                resource.getTypeName() + "-" + resource.getId();
    }

    private String previewFilename(ManabookModel model, Resource resource) {
        if (model == null || resource == null) {
            throw new NullPointerException();
        }
        return "Preview-" + model.getTypeName() + "-" + model.getId() + "-" +
                resource.getTypeName() + "-" + resource.getId();
    }

    /**
     * The ClearTask class implements an runnable task which will reset the whole table
     *
     * @param <T> the ManabookModel to clear the cache off
     */
    private class ClearTask<T extends ManabookModel> implements TransactionalTask {
        /**
         * This default is what gets thrown if the transaction fails without run() recording a more
         * specific exception.
         */
        private ManabookException exception = new ManabookException(new CouchbaseLiteException(404));
        private final Class<?> clazz;
        private final String className;

        /**
         * The clazz which will to be cleared.
         *
         * @param clazz the clazz to reset
         */
        public ClearTask(Class<?> clazz) {
            this.clazz = clazz;
            this.className = clazz.getSimpleName();
        }

        /**
         * The exception which was thrown during the update
         *
         * @return the exception thrown during the update
         */
        public ManabookException getException() {
            return exception;
        }

        /**
         * Run the task within the transaction of the Couchbase instance
         *
         * @return boolean success
         */
        @Override
        public boolean run() {
            try {
                // The query is run before any deletes, and each row is resolved back to its
                // "Class::id" document. A single missing document aborts and rolls back the whole
                // clear.
                QueryEnumerator query = mDb.getView(className).createQuery().run();
                while (query.hasNext()) {
                    String id = (String) query.next().getKey();
                    String uniqId = buildUniqId(id, className);
                    Document document = mDb.getExistingDocument(uniqId);
                    if (document == null) {
                        throw new ManabookNotFoundException("Resource id " + id + " not found", new CouchbaseLiteException(404));
                    }
                    document.delete();
                }
            } catch (ManabookNotFoundException e) {
                exception = e;
                return false;
            } catch (CouchbaseLiteException e) {
                exception = new ManabookException("failed to clear children", e);
                return false;
            }
            return true;
        }
    }
}

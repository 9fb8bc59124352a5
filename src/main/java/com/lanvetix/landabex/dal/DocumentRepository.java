package com.lanvetix.landabex.dal;

import android.util.Log;

import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.model.document.DocumentList;
import com.lanvetix.landabex.util.ComplexPreferences;

/**
 * Persists a DocumentList as one object under the key "documentList" in a ComplexPreferences
 * store. The store comes from the first call to the static factory and is then shared by all
 * callers. The whole list is saved, read or cleared at once. Nothing in this class edits single
 * documents.
 */
public class DocumentRepository {

    private final String TAG = "DocumentRepository";
    private ComplexPreferences complexPreferences;

    /**
     * Single shared instance, built lazily by getDocumentRepository.
     */
    private static DocumentRepository documentRepository;

    private DocumentRepository(ComplexPreferences complexPreferences) {
        this.complexPreferences = complexPreferences;
    }

    /**
     * The ComplexPreferences argument matters only on the first call.
     */
    public static DocumentRepository getDocumentRepository(
            ComplexPreferences complexPreferences) {
        if (documentRepository == null) {
            documentRepository = new DocumentRepository(complexPreferences);
        }
        return documentRepository;
    }

    /**
     * Failures while reading, including a null store, are caught and turned into a null return;
     * the message is logged only when Constants.ALLOW_TO_LOG allows it.
     */
    public DocumentList getListDocument() {
        DocumentList documentList = null;
        try {
            documentList = complexPreferences.getObject("documentList",
                    DocumentList.class);
        } catch (Exception e) {
            if (Constants.ALLOW_TO_LOG) {
                Log.e(TAG, e.getMessage());
            }
        }
        return documentList;
    }

    /**
     * Replaces any stored list with the given one and commits; a null store only produces an error
     * log.
     */
    public void saveDocumentList(DocumentList documentList) {
        if (complexPreferences != null) {
            complexPreferences.putObject("documentList", documentList);
            complexPreferences.commit();
        } else {
            Log.e(TAG, "Preference is null");
        }
    }

    /**
     * Clears the list by storing null under "documentList", the key that getListDocument reads.
     */
    public void deleteDocument() {
        if (complexPreferences != null) {
            complexPreferences.putObject("documentList", null);
            complexPreferences.commit();
        } else {
            Log.e(TAG, "Preference is null");
        }
    }

}

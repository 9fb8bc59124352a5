package com.lanvetix.landabex.model.document;

import java.util.ArrayList;
import java.util.List;

public class DocumentList {
	public List<Document> documents;

	public List<Document> getDocuments() {
		return documents;
	}

	public void setDocuments(List<Document> documents) {
		this.documents = documents;
	}

	/**
	 * Adds only when no entry has the same fileName, keeping names unique through this path. A
	 * list that has no documents yet gets one.
	 */
	public void addDocumentToDocumentList(Document document) {
		Document existedDocument = getDocumentByFileName(document.fileName);
		if (existedDocument == null) {
			if (this.documents == null) {
				this.documents = new ArrayList<Document>();
			}
			this.documents.add(document);
		}
	}
	
	/**
	 * Removes the entry found by fileName, not by object identity.
	 */
	public void removeDocumentFromDocumentList(Document document) {
		Document existedDocument = getDocumentByFileName(document.fileName);
		if (existedDocument != null) {
			this.documents.remove(existedDocument);
		}
	}
	
	/**
	 * Returns the first equal fileName, or null if none or the list is null or empty.
	 */
	public Document getDocumentByFileName(String fileName) {
		if (this.documents != null && this.documents.size() > 0) {
			for (Document document : documents) {
				if (document.fileName.equals(fileName)) {
					return document;
				}
			}
		}
		return null;
	}
}

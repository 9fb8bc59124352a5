/*
 * Tracks downloadable PDF documents and their download state in a list stored in preferences,
 * alongside the files in the external PDF directory. The list can be rebuilt from the files on
 * disk, merged with a list from the server, or changed as downloads start, fail, finish or are
 * cancelled. Download callbacks reload the stored list and find their entry by file name, so the
 * stored list is the state shared between calls. Every write to disk passes isInsidePdfDirectory,
 * which rejects names that resolve outside the PDF directory. cleanupPDFsService sends the local
 * checksums to the server and deletes the files the server names in its reply.
 */
package com.lanvetix.landabex.service;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.lanvetix.landabex.config.Constants;
import com.lanvetix.landabex.dal.DocumentRepository;
import com.lanvetix.landabex.event.ICompleteEventListener;
import com.lanvetix.landabex.model.configuration.DocumentFeatureConfiguration;
import com.lanvetix.landabex.model.document.Document;
import com.lanvetix.landabex.model.document.DocumentList;
import com.lanvetix.landabex.model.document.DownloadStatus;
import com.lanvetix.landabex.service.external.FileDownloaderHttpClient;
import com.lanvetix.landabex.service.external.LandaBexApiHttpClient;
import com.lanvetix.landabex.util.ComplexPreferences;
import com.lanvetix.landabex.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.json.JSONArray;
import org.json.JSONObject;

public class DocumentService{
	/**
	 * Holds the persisted DocumentList, in the "landaBexObjectStorage" store that the other
	 * services share.
	 */
	private DocumentRepository documentRepository;
	private final String TAG = "DocumentService";
	private ComplexPreferences complexPrefenreces = null;
	private LandaBexApiHttpClient landaBexApiHttpClient;
	private GlobalConfigurationService globalConfigurationService;
	private FileDownloaderHttpClient fileDownloaderHttpClient;
	private Context context;

	private static DocumentService documentService;

	private DocumentService(Context context){
		this.context = context;
		complexPrefenreces = ComplexPreferences.getComplexPreferences(context, "landaBexObjectStorage", Context.MODE_PRIVATE);
		documentRepository = DocumentRepository.getDocumentRepository(complexPrefenreces);
		fileDownloaderHttpClient = FileDownloaderHttpClient.getFileDownloaderHttpClient(context);
		this.landaBexApiHttpClient = LandaBexApiHttpClient.getLandaBexApiHttpClient(context);
		this.globalConfigurationService = GlobalConfigurationService.getGlobalConfigurationService(context);

	}

	/**
	 * Numeric payload values arrive as Double, so each is cast and truncated, for example 12.0 to
	 * 12. A missing "id" or "fileSizeInKilobytes" key throws a NullPointerException on unboxing.
	 */
	public Document createDocumentFromJockeyPayload( Map<Object,Object> payload) {
		int id = ((Double) payload.get("id")).intValue();
		int fileSizeInKilobytes = ((Double) payload.get("fileSizeInKilobytes")).intValue();
		String fileName = (String) payload.get("fileName");
		String downloadStatus = (String)payload.get("status");
		String downloadUrl = (String)payload.get("downloadUrl");
		String md5Checksum = (String)payload.get("md5Checksum");
		Document document = new Document();
		document.id = id;
		document.fileSizeInKilobytes = fileSizeInKilobytes;
		document.fileName = fileName;
		document.status = downloadStatus;
		document.downloadUrl = downloadUrl;
		document.md5Checksum = md5Checksum;
		return document;
	}

	/**
	 * The map is serialized to JSON and parsed back, so Gson binds the loosely typed payload onto
	 * DocumentList's fields.
	 */
	public DocumentList createDocumentListFromJockeyPayload( Map<Object,Object> payload) {
		Gson gson = new Gson();
		String payloadJsonformat = gson.toJson(payload);
		return new Gson().fromJson(payloadJsonformat, DocumentList.class);
	}


	/**
	 * The instance is lazily created and reused, and the Context passed on later calls is ignored.
	 */
	public static DocumentService getDocumentService(Context context){
		if(documentService == null){
			documentService = new DocumentService(context);
		}

		return documentService;
	}

	/**
	 * Callers never receive null: an empty DocumentList stands in when nothing is stored.
	 */
	public DocumentList getDocumentList(){
		DocumentList listDocment = documentRepository.getListDocument();
		return listDocment != null ? listDocment : new DocumentList();
	}
	public void saveDocumentList(DocumentList documentList){
		documentRepository.saveDocumentList(documentList);
	}

	/**
	 * Rebuilds the stored list from the files in the "PDFs" folder and replaces the previous list.
	 * Each file counts as Downloaded, with its id parsed from the file name and its size in whole
	 * kilobytes. For example, 2,500 bytes becomes 2.
	 */
	public void initialPDFDocumentsInfo() {
		try {
			File[] allFilesAndFoldersInDirectory = FileUtil.getListFileDocumentInfoInFolder("PDFs");
			List<Document> listDocment = new ArrayList<Document>();

			if(allFilesAndFoldersInDirectory != null){
				for (File fileItem:allFilesAndFoldersInDirectory) {
						Document document = new Document();
						document.fileName = fileItem.getName();
						// A name that yields no integer id throws here. The whole rebuild is then
						// abandoned with only a log entry, and the old list stays stored.
						document.id = Integer.parseInt(FileUtil.getFileIDFormFileName(document.fileName));
						document.setDownloadStatus(DownloadStatus.Downloaded);
						document.md5Checksum = FileUtil.fileToMD5(fileItem.getAbsolutePath());
						document.fileSizeInKilobytes = (int)(fileItem.length() / 1024);
						listDocment.add(document);
				}
			}

			DocumentList docList = new DocumentList();
			docList.setDocuments(listDocment);
			saveDocumentList(docList);
		}catch (Exception ex){
			Log.e(TAG, ex.getMessage());
		}
	}

	public void downloadPDFDocuments(final Document document, final ICompleteEventListener listener) {
		// Nothing happens and the listener is never called when storage is not writable, the
		// document is null, the URL is empty, or the target path leaves the PDF directory.
		if(FileUtil.canWriteOnExternalStorage() && document != null && !document.downloadUrl.isEmpty() && isInsidePdfDirectory(getSavedDocumentPath(document))){
			DocumentFeatureConfiguration documentFeatureConfiguration = globalConfigurationService.getDocumentFeatureConfiguration();
			// The connection limit is refreshed from the stored configuration before each download
			// starts.
			fileDownloaderHttpClient.setMaxConnections(documentFeatureConfiguration.maximumNumberOfDownloadOperations);
			DocumentList docList= getDocumentList();
			// The entry is removed first and added back with the Downloading status, so the list
			// ends up with one entry for this document, not two.
			docList.removeDocumentFromDocumentList(document);
			String filePath = getSavedDocumentPath(document);
			File fileToDownload = new File(filePath);
			File folder = new File(fileToDownload.getParent());
			// mkdir creates only the last folder level, so the parent of the PDF directory must
			// already exist.
			if(!folder.exists())
				folder.mkdir();

			boolean isFileExist = FileUtil.checkFileExist(filePath);
			try {
				if(!isFileExist){
					fileToDownload.createNewFile();
				}
				document.setDownloadStatus(DownloadStatus.Downloading);
				docList.addDocumentToDocumentList(document);
				saveDocumentList(docList);
				// The handler writes the response body into fileToDownload. Both callbacks run
				// later, so they reload the stored list instead of using docList.
				fileDownloaderHttpClient.downloadFileAsync(document.downloadUrl, new FileAsyncHttpResponseHandler(fileToDownload) {

					@Override
					public void onFailure(int statusCode, Header[] headers,Throwable throwable, File file) {
						if(Constants.ALLOW_TO_LOG) Log.e("Documents", "statusCode: "+statusCode, throwable);
						DocumentList docList= getDocumentList();
						// The entry is found by file name, because the list may have been saved
						// again since the download started.
						Document existingDocument = docList.getDocumentByFileName(document.fileName);
						// The URL is released from the downloader's bookkeeping before the entry
						// is marked Failed and saved.
						fileDownloaderHttpClient.cancelDownloadingFile(existingDocument.downloadUrl);
						existingDocument.setDownloadStatus(DownloadStatus.Failed);
						saveDocumentList(docList);
						listener.onCompleted(docList);
					}

					@Override
					public void onSuccess(int statusCode, Header[] arg1, File file) {
						DocumentList docList= getDocumentList();
						Document existingDocument = docList.getDocumentByFileName(document.fileName);
						// Tells the downloader the URL is finished before the entry is marked
						// Downloaded and saved.
						fileDownloaderHttpClient.finishedDownloadingFile(existingDocument.downloadUrl);
						existingDocument.setDownloadStatus(DownloadStatus.Downloaded);
						saveDocumentList(docList);
						listener.onCompleted(docList);
					}
				});
			} catch (IOException e) {
				Log.e(TAG, e.getMessage(), e);
				Crashlytics.logException(e);
				// The file could not be made: the download shows as failed.
				document.setDownloadStatus(DownloadStatus.Failed);
				docList.addDocumentToDocumentList(document);
				saveDocumentList(docList);
				listener.onCompleted(docList);
			}


		}
	}

	/**
	 * Stops the transfer, deletes any partial file inside the PDF directory, and marks the stored
	 * entry Cancelled. The listener always receives the list, even when the document had no entry.
	 */
	public void cancelDownloadingDocument(Document document, ICompleteEventListener listener){
		fileDownloaderHttpClient.cancelDownloadingFile(document.downloadUrl);
		String documentFilePath = getSavedDocumentPath(document);
		boolean isFileExist = isInsidePdfDirectory(documentFilePath) && FileUtil.checkFileExist(documentFilePath);
		if(isFileExist){
			FileUtil.deleteFile(documentFilePath);
		}
		DocumentList docList= getDocumentList();
		Document existedDocument = docList.getDocumentByFileName(document.fileName);
		if(existedDocument != null){
			existedDocument.setDownloadStatus(DownloadStatus.Cancelled);
			saveDocumentList(docList);
		}
		listener.onCompleted(docList);
	}

	/**
	 * The document is reset to Initial and added to a loaded copy of the list. That copy is
	 * returned without being saved.
	 */
	public DocumentList handleBusyDownloadingDocument(Document document) {
		document.setDownloadStatus(DownloadStatus.Initial);
		DocumentList docList = getDocumentList();
		docList.addDocumentToDocumentList(document);
		return docList;
	}

	public String getSavedDocumentPath(Document document) {
		// The file name is appended straight to the directory path, so a name such as "../x.pdf"
		// leaves the directory until isInsidePdfDirectory checks it.
		return FileUtil.getExternalPdfDirectoryPath() + document.fileName;
	}

	/**
	 * Canonical paths resolve ".." and links. With a base of /a/PDFs, the path /a/PDFs/../x.pdf
	 * becomes /a/x.pdf and fails the prefix test. An I/O error counts as outside.
	 */
	private boolean isInsidePdfDirectory(String filePath) {
		try {
			String basePath = new File(FileUtil.getExternalPdfDirectoryPath()).getCanonicalPath();
			// The trailing separator keeps a sibling folder such as /a/PDFsOld from passing the
			// prefix test for /a/PDFs.
			if(!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return new File(filePath).getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Every server document starts as NotYetDownloaded. It takes the local status only when a
	 * local entry has the same file name and the same MD5 checksum, so a changed file on the
	 * server shows as not downloaded.
	 */
	public DocumentList requestPDFDocumentsViewState(DocumentList documentListOnServer) {
		List<Document> documents = new ArrayList<Document>();
		DocumentList documentListOnMobile = getDocumentList();
		for(Document docServer:documentListOnServer.getDocuments()){
			docServer.setDownloadStatus(DownloadStatus.NotYetDownloaded);
			if(documentListOnMobile.getDocuments() != null && !documentListOnMobile.getDocuments().isEmpty()){
				if(documentListOnMobile.getDocuments().size() > 0){
					for(Document docMobile:documentListOnMobile.getDocuments()){
						if(docMobile.fileName.equals(docServer.fileName) && docMobile.md5Checksum.equals(docServer.md5Checksum)){
							docServer.setDownloadStatus(docMobile.getDownloadStatus());
							break;
						}
					}
				}
			}
			documents.add(docServer);
		}
		documentListOnServer.setDocuments(documents);

		return documentListOnServer;
	}

	/**
	 * Cancels every transfer and deletes each entry in the PDF folder, then rebuilds the list from
	 * what remains. Files that could not be deleted stay listed as Downloaded.
	 */
	public void deleteAllDocuments() {
		fileDownloaderHttpClient.cancelAllDownloadingFiles();
		File[] allFilesAndFoldersInDirectory = FileUtil.getListFileDocumentInfoInFolder("PDFs");
		if(allFilesAndFoldersInDirectory != null ){
			for (File documentFile:allFilesAndFoldersInDirectory) {
				documentFile.delete();
			}

		}
		initialPDFDocumentsInfo();

	}

	/**
	 * Posts {"parameters":{fileName:md5,...}} to the server. If the list holds duplicate file
	 * names, the last checksum wins in the map.
	 */
	public void cleanupPDFsService(final ICompleteEventListener listener) {
		DocumentList docList = getDocumentList();
		if(docList.getDocuments() == null || docList.getDocuments().isEmpty() || docList.getDocuments().size() <= 0){
			// An empty list finishes right away without contacting the server.
			listener.onCompleted();
		}else{
			HashMap<String, HashMap<String,String>> hmJson=new HashMap<String, HashMap<String,String>>();
			HashMap<String,String> hmData=new HashMap<String, String>();

			for (Document document:docList.getDocuments()) {
				hmData.put(document.fileName, document.md5Checksum);
			}
			hmJson.put("parameters", hmData);
			Gson gson = new Gson();
			String strJson=gson.toJson(hmJson);
			ByteArrayEntity entity = null;
			if(Constants.ALLOW_TO_LOG) Log.i(TAG, strJson);
			try {
				entity = new ByteArrayEntity(strJson.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage(), e);
				Crashlytics.logException(e);
			}


			landaBexApiHttpClient.postAsyncJson("/BranchApi/CleanUpDocuments", entity, "application/json", new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] byteReponse) {
					try {
						String response = new String(byteReponse);
						if(Constants.ALLOW_TO_LOG) Log.i(TAG, response);
						JSONObject jsonObj = new JSONObject(response);
						// JSONObject.NULL equals null, so a JSON null in this field skips the
						// deletions. A missing key throws and ends up in the catch.
						if(!jsonObj.get("listOfDocumentsToDelete").equals(null)){
							JSONArray jsonArray = jsonObj.getJSONArray("listOfDocumentsToDelete");
							// index counts up while j counts down from the array length, so each
							// name is visited once.
							for (int index = 0, j = jsonArray.length(); j > 0; j--,index++){
								String pathToDelete = FileUtil.getExternalPdfDirectoryPath() + jsonArray.getString(index);
								if(isInsidePdfDirectory(pathToDelete))
									FileUtil.deleteFile(pathToDelete);
							}
						}
					}catch (Exception e) {
						Log.e(TAG, e.getMessage(), e);
						Crashlytics.logException(e);
					}
					// The listener completes even when the reply could not be parsed, and any
					// deletions done before the error stay done.
					if(listener != null)
						listener.onCompleted();
				}

				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
					Crashlytics.logException(throwable);
					if(Constants.ALLOW_TO_LOG) Log.e(TAG, throwable.getMessage(), throwable);
					listener.onFailure(throwable);
				}
			});
		}
	}

	public enum DocumentType {
		PDF,Exel,Word;

	}
}

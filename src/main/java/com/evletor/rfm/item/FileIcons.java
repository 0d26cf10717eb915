/*
 * Picks the icon for a file from its MIME main type and subtype. The result gives both an asset
 * path and a drawable resource. Known types reuse shared constant icons. Directories get the
 * folder icon, and anything else gets a new generic icon named after the file extension.
 */
package com.evletor.rfm.item;

import com.evletor.media.MimeTypes;
import com.evletor.rfm.free.R;
import com.evletor.util.FileUtils;

import java.io.File;

public class FileIcons
{
	private static final FileIcon
			FOLDER = new FileIcon(null, "img/ic_icon_folder_w.png", R.drawable.ic_icon_folder_w),
			VIDEO = new FileIcon(null, "img/ic_icon_video.png", R.drawable.ic_icon_video),
			AUDIO = new FileIcon(null, "img/ic_icon_audio.png", R.drawable.ic_icon_audio),
			IMAGE = new FileIcon(null, "img/ic_icon_image.png", R.drawable.ic_icon_image),
			HTML = new FileIcon(null, "img/ic_icon_file_html.png", R.drawable.ic_icon_file_html),
			TEXT = new FileIcon(null, "img/ic_icon_file_text.png", R.drawable.ic_icon_file_text),
			APK = new FileIcon(null, "img/ic_icon_file_apk.png", R.drawable.ic_icon_file_apk),
			DOC = new FileIcon(null, "img/ic_icon_file_doc.png", R.drawable.ic_icon_file_doc),
			JAVASCRIPT = new FileIcon(null, "img/ic_icon_file_javascript.png", R.drawable.ic_icon_file_javascript),
			JSON = new FileIcon(null, "img/ic_icon_file_json.png", R.drawable.ic_icon_file_json),
			PPTX = new FileIcon(null, "img/ic_icon_file_pptx.png", R.drawable.ic_icon_file_pptx),
			PDF = new FileIcon(null, "img/ic_icon_file_pdf.png", R.drawable.ic_icon_file_pdf),
			XLSX = new FileIcon(null, "img/ic_icon_file_xlsx.png", R.drawable.ic_icon_file_xlsx),
			XML = new FileIcon(null, "img/ic_icon_file_xml.png", R.drawable.ic_icon_file_xml),
			ZIP = new FileIcon(null, "img/ic_icon_file_zip.png", R.drawable.ic_icon_file_zip)
	;

	/**
	 * name is null for the shared icons and set only for the generic icon.
	 */
	public static class FileIcon
	{
		public final String name;
		public final String path;
		public final int iconRes;

		FileIcon(String name, String path, int iconRes)
		{
			this.name = name;
			this.path = path;
			this.iconRes = iconRes;
		}
	}

	/**
	 * main is first refined by MimeTypes.refineMainType. An application subtype that is not listed
	 * leaves both switches, so it reaches the directory and generic check. For example,
	 * application/pdf gives PDF and text/plain gives TEXT. application/x-foo on a file gives a
	 * generic icon named from the file's extension prefix.
	 */
	static FileIcon iconFor(String main, String sub, File file)
	{
		if (main != null) {
			switch (MimeTypes.refineMainType(main, sub)) {
				case "video":
					return VIDEO;
				case "audio":
					return AUDIO;
				case "image":
					return IMAGE;
				case "text":
					if ("html".equals(sub))
						return HTML;
					else
						return TEXT;
				case "application":
					// A null subtype is matched as an empty string, so it matches no case.
					switch (sub != null ? sub : "") {
						case "vnd.android.package-archive":
							return APK;
						case "msword":
							return DOC;
						case "javascript":
							return JAVASCRIPT;
						case "json":
							return JSON;
						case "vnd.openxmlformats-officedocument.presentationml.presentation":
							return PPTX;
						case "pdf":
							return PDF;
						case "vnd.openxmlformats-officedocument.spreadsheetml.sheet":
							return XLSX;
						case "xml":
							return XML;
						case "zip":
							return ZIP;
					}
			}
		}
		// A null file always gets the generic icon.
		if (file != null && file.isDirectory())
			return FOLDER;
		else
			return new FileIcon(FileUtils.getPrefix(FileUtils.getExtension(file)),
					"img/ic_icon_file.png", R.drawable.ic_icon_file);
	}
}

/*#1#*/
// Names of the server's protocol (RequestRouter, HandleAction, PreCheckHandler, HandleDownload).
var RFM = RFM || {};

RFM.Q = {
	STATE: 'c', LIST: 'l', FILE: 'f', DOWNLOAD: 'd', UPLOAD: 'u', VIEW: 'v',
	INFO: 'i', CHECK: 'p', REPLAY: 'r', EVENT: 'e', REGISTER: 'g'
};

RFM.A = {
	COPY: 'c', MOVE: 'm', RENAME: 'n', REMOVE: 'r', DOWNLOAD: 'd', UPLOAD: 'u',
	FAVOR: 'f', SHARE: 's', STORE: 'ds', REQUEST: 'dr'
};

// SideMenu.SectionType ordinals, as sent in file.menu
RFM.SECTION = ['home', 'storage', 'video', 'audio', 'image', 'document',
	'application', 'download', 'recent', 'favorite', 'share'];

// share option letters (ShareDialog): upload, add folder, remove, rename, download
RFM.SHARE_OPTIONS = 'uarnd';

// StorageManager.ActionResult.Status ordinals, as sent in warn.code
RFM.STATUS = ['OK', 'UNKNOWN', 'INSUFFICIENT_STORAGE', 'FROM_SYSTEM', 'INTO_SYSTEM'];

RFM.POLL_MS = 5000;

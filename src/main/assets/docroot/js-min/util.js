/*#1#*/
// Small helpers shared by the main page and the popup page.
var RFM = RFM || {};

RFM.util = {

	// the session key: set by the main page (RFM.data.setTimestamp) or given to the popup as "t"
	token: function () {
		return (RFM.data && RFM.data.timestamp) || RFM.util.param('t') || '';
	},

	param: function (name) {
		var m = new RegExp('[?&]' + name + '=([^&]*)').exec(location.search);
		return m ? decodeURIComponent(m[1].replace(/\+/g, ' ')) : null;
	},

	// "a=1&b=2" with every value URI-encoded ("+" becomes %2B)
	query: function (params) {
		var out = [];
		for (var k in params) {
			if (params.hasOwnProperty(k) && params[k] !== null && params[k] !== undefined && params[k] !== '') {
				var v = typeof params[k] === 'object' ? JSON.stringify(params[k]) : String(params[k]);
				out.push(k + '=' + encodeURIComponent(v));
			}
		}
		return out.join('&');
	},

	url: function (params) {
		params.t = RFM.util.token();
		return '/?' + RFM.util.query(params);
	},

	// Base64 text (AppConstants.encodeIfEnabled) or plain JSON to an object; empty gives {}
	decode: function (text) {
		text = (text || '').replace(/^\s+|\s+$/g, '');
		if (!text) {
			return {};
		}
		if (text.charAt(0) !== '{') {
			text = CryptoJS.enc.Base64.parse(text).toString(CryptoJS.enc.Utf8);
		}
		return JSON.parse(text);
	},

	// GET with the params in the URL, or POST them as a url-encoded form (form wins on the server)
	request: function (method, params, done, fail) {
		var xhr = new XMLHttpRequest();
		var body = null;
		if (method === 'POST') {
			xhr.open('POST', '/?t=' + encodeURIComponent(RFM.util.token()));
			xhr.setRequestHeader('Content-Type', 'application/x-www-form-urlencoded; charset=UTF-8');
			body = RFM.util.query(params);
		} else {
			xhr.open('GET', RFM.util.url(params));
		}
		xhr.onload = function () {
			if (xhr.status === 200) {
				var json;
				try {
					json = RFM.util.decode(xhr.responseText);
				} catch (e) {
					json = {};
				}
				if (done) done(json);
			} else if (fail) {
				fail(xhr.status);
			} else {
				RFM.util.fail(xhr.status);
			}
		};
		xhr.onerror = function () {
			if (fail) fail(0); else RFM.util.fail(0);
		};
		xhr.send(body);
		return xhr;
	},

	get: function (params, done, fail) {
		return RFM.util.request('GET', params, done, fail);
	},

	post: function (params, done, fail) {
		return RFM.util.request('POST', params, done, fail);
	},

	fail: function (status) {
		if (status === 403) {
			// the session is gone (server restarted or stopped): back to the login page
			location.href = '/';
		} else if (RFM.view && RFM.view.message) {
			RFM.view.message('Error ' + status);
		}
	},

	// a hidden frame takes the attachment, so the page stays
	fetchFile: function (url) {
		var frame = document.getElementById('fetch');
		if (!frame) {
			frame = document.createElement('iframe');
			frame.id = 'fetch';
			frame.style.display = 'none';
			document.body.appendChild(frame);
		}
		frame.src = url;
	},

	el: function (tag, cls, text) {
		var e = document.createElement(tag);
		if (cls) e.className = cls;
		if (text !== undefined && text !== null) e.textContent = text;
		return e;
	},

	clear: function (e) {
		while (e.firstChild) e.removeChild(e.firstChild);
		return e;
	},

	size: function (n) {
		if (n === undefined || n === null || n < 0) return '';
		var units = ['B', 'KB', 'MB', 'GB', 'TB'];
		var i = 0;
		while (n >= 1000 && i < units.length - 1) {
			n /= 1000;
			i++;
		}
		return (i ? n.toFixed(1) : n) + ' ' + units[i];
	},

	duration: function (ms) {
		var s = Math.floor(ms / 1000);
		var m = Math.floor(s / 60);
		s = s % 60;
		return Math.floor(m / 60) + ':' + ('0' + m % 60).slice(-2) + ':' + ('0' + s).slice(-2);
	},

	// what the popup can show in the page itself
	kind: function (mime) {
		mime = mime || '';
		if (/^image\//.test(mime)) return 'image';
		if (/^video\//.test(mime)) return 'video';
		if (/^audio\//.test(mime)) return 'audio';
		if (/^text\/|\/pdf$|\/json$|\/xml$|\/javascript$/.test(mime)) return 'text';
		return '';
	}
};

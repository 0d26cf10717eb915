/*#1#*/
// Popup page (q=v): shows one item given as p (path), m (mime), n (name) and t (session) in its URL, with
// its info (q=i); audio and video resume from and keep their bookmark (q=r).
var RFM = RFM || {};

RFM.popup = {

	path: null,
	media: null,
	saved: -1,

	start: function () {
		var u = RFM.util, path = u.param('p'), kind = u.kind(u.param('m'));
		RFM.popup.path = path;
		if (!path) return;
		var name = u.param('n') || path.replace(/\/$/, '').replace(/^.*\//, '');
		document.title = name;
		document.getElementById('title').textContent = name;
		var src = u.url({q: 'f', p: path});
		document.getElementById('open').href = src;
		var view = document.getElementById('view');
		var e = null;
		if (kind === 'image') {
			e = u.el('img');
		} else if (kind === 'video' || kind === 'audio') {
			e = u.el(kind);
			e.controls = true;
			RFM.popup.media = e;
			RFM.popup.bookmark(e);
		} else if (kind === 'text') {
			e = u.el('iframe');
		}
		if (e) {
			e.src = src;
			view.appendChild(e);
		}
		u.get({q: 'i', p: path}, RFM.popup.info, function () {
		});
		u.get({q: 'e', es: 'popup'});
	},

	// q=r: the stored position in ms; it is sent back on pause, every 10 s and on leaving
	bookmark: function (media) {
		var u = RFM.util, on = RFM.event.on;
		u.get({q: 'r', p: RFM.popup.path}, function (json) {
			var ms = json.play ? json.play.bookmark : 0;
			if (ms > 0) {
				var seek = function () {
					media.currentTime = ms / 1000;
				};
				if (media.readyState > 0) seek(); else on(media, 'loadedmetadata', seek);
			}
		}, function () {
		});
		var save = function () {
			var ms = Math.floor(media.currentTime * 1000);
			if (u.param('g') || ms === RFM.popup.saved) return;
			RFM.popup.saved = ms;
			// keepalive lets the request outlive the page on leaving
			if (window.fetch) {
				fetch(u.url({q: 'r', p: RFM.popup.path, b: ms}), {keepalive: true, credentials: 'same-origin'});
			} else {
				u.get({q: 'r', p: RFM.popup.path, b: ms}, null, function () {
				});
			}
		};
		on(media, 'pause', save);
		on(media, 'ended', function () {
			media.currentTime = 0;
			save();
		});
		setInterval(function () {
			if (!media.paused) save();
		}, 10000);
		on(window, 'pagehide', save);
	},

	info: function (json) {
		var u = RFM.util, panel = document.getElementById('panel');
		if (!json.list) return;
		var table = u.el('table');
		for (var i = 0; i < json.list.length; i++) {
			var tr = u.el('tr');
			tr.appendChild(u.el('th', null, json.list[i][0]));
			tr.appendChild(u.el('td', null, json.list[i][1]));
			table.appendChild(tr);
		}
		panel.appendChild(table);
		if (!RFM.popup.media && !document.querySelector('#view *') && json.icon) {
			var img = u.el('img', 'icon');
			img.src = '/' + json.icon;
			document.getElementById('view').appendChild(img);
		}
	}
};

/*#1#*/
// Requests of the main page and what follows their answers.
var RFM = RFM || {};

RFM.control = {

	pollTimer: null,

	start: function () {
		var data = RFM.data;
		data.setTimestamp();
		RFM.event.bind();
		RFM.control.state(function () {
			RFM.control.list('.', {m: 'menu'}, function (file) {
				// a guest's share root lists its share: open it at once
				if (data.guest && file.list.length === 1 && data.isFolder(0)) {
					RFM.control.list(data.itemPath(0) + '/');
				}
			});
			RFM.control.poll();
		});
		RFM.util.get({q: RFM.Q.EVENT, es: 'main'});
	},

	// q=c without a colour index: the whole {conf, info, menu}
	state: function (done) {
		RFM.util.get({q: RFM.Q.STATE, j: {conf: {time: 0}}}, function (json) {
			var data = RFM.data;
			data.conf = json.conf || {};
			data.info = json.info || {};
			data.menu = json.menu || null;
			data.guest = !!data.conf.shared;
			RFM.view.conf();
			RFM.view.status();
			if (done) done();
		});
	},

	// q=c with the last info.time: {} when nothing changed
	poll: function () {
		clearTimeout(RFM.control.pollTimer);
		RFM.control.pollTimer = setTimeout(function () {
			var data = RFM.data;
			var color = data.conf.color ? data.conf.color.index : 0;
			RFM.util.get({q: RFM.Q.STATE, j: {conf: {time: data.info.time || 0, color: {index: color}}}}, function (json) {
				if (json.conf && !json.conf.color) {
					// the colours were changed in the app: fetch the new set
					RFM.control.state();
				} else if (json.info) {
					var changed = JSON.stringify(json.info.storage) !== JSON.stringify(data.info.storage);
					data.info = json.info;
					RFM.view.status();
					if (changed && !data.indices().length && data.file) {
						RFM.control.list(data.file.path);
					}
				}
				RFM.control.poll();
			}, function (status) {
				if (status === 403) RFM.util.fail(status); else RFM.control.poll();
			});
		}, RFM.POLL_MS);
	},

	// q=l: list a folder, optionally running an action (a, j, r, k, s) on it first
	list: function (path, extra, done) {
		var data = RFM.data;
		var params = {q: RFM.Q.LIST, p: path, o: data.options()};
		for (var k in extra || {}) {
			params[k] = extra[k];
		}
		RFM.util.post(params, function (json) {
			if (!json.file) return;
			data.file = json.file;
			data.selected = {};
			if (json.info) data.info = json.info;
			RFM.view.list();
			RFM.view.status();
			if (done) done(json.file);
		}, function (status) {
			if (status === 403) RFM.util.fail(status); else RFM.view.message('Cannot open ' + path + ' (' + status + ')');
		});
	},

	refresh: function () {
		if (RFM.data.file) RFM.control.list(RFM.data.file.path);
	},

	// a section of the side menu: its own sort key and album default
	section: function (item) {
		var data = RFM.data;
		data.sort = (item.sort || 'name').charAt(0);
		data.album = !!item.album;
		RFM.control.list(item.path, {m: 'menu'});
	},

	home: function () {
		RFM.control.list('.');
	},

	up: function () {
		var file = RFM.data.file;
		if (!file || !file.back) return;
		var path = file.path.replace(/[^\/]*\/$/, '');
		RFM.control.list(path || '.');
	},

	// a click on an item: folders open, files show in the popup or a new tab
	open: function (index) {
		var data = RFM.data;
		if (data.isFolder(index)) {
			RFM.control.list(data.itemPath(index) + '/');
		} else if (RFM.util.kind(data.file.list[index].mime)) {
			RFM.control.popup(index);
		} else {
			window.open(RFM.util.url({q: RFM.Q.FILE, p: data.itemPath(index)}));
		}
	},

	popup: function (index) {
		var data = RFM.data;
		if (index === undefined) index = data.indices()[0];
		if (index === undefined) return;
		var item = data.file.list[index];
		window.open(RFM.util.url({q: RFM.Q.VIEW, p: data.itemPath(index), m: item.mime || '', n: data.file.data[index].name || item.name, g: data.guest ? 1 : ''}));
	},

	// q=p: the server's pre-check; warnings stop, the totals are offered for confirmation
	check: function (action, path, j, ask, go) {
		RFM.util.post({q: RFM.Q.CHECK, a: action, p: path, j: j}, function (json) {
			if (json.warn) {
				RFM.view.message((RFM.STATUS[json.warn.code] || 'Warning') + ': ' + (json.warn.text || ''));
			} else if (!ask || window.confirm(ask + (json.file && json.file.count ? ' (' + json.file.count + ', ' + RFM.util.size(json.file.size || 0) + ')' : ''))) {
				go();
			}
		});
	},

	select: function (index, on) {
		RFM.data.selected[index] = on;
		RFM.view.selection();
	},

	selectAll: function () {
		var data = RFM.data;
		var all = data.file && data.indices().length < data.file.list.length;
		data.selected = {};
		if (all) {
			for (var i = 0; i < data.file.list.length; i++) data.selected[i] = true;
		}
		RFM.view.list();
	},

	download: function () {
		var data = RFM.data;
		var j = data.selection();
		if (!j) return;
		RFM.control.check(RFM.A.DOWNLOAD, data.file.path, j, null, function () {
			RFM.util.post({q: RFM.Q.DOWNLOAD, a: RFM.A.STORE, j: j}, function (json) {
				if (json.key) {
					RFM.util.fetchFile(RFM.util.url({q: RFM.Q.DOWNLOAD, a: RFM.A.REQUEST, k: json.key}));
				}
			}, function () {
				RFM.view.message('Nothing to download');
			});
		});
	},

	// copy and move keep the selection until it is pasted
	clip: function (action) {
		var j = RFM.data.selection();
		if (!j) return;
		RFM.data.clip = {a: action, j: j};
		RFM.data.selected = {};
		RFM.view.list();
	},

	paste: function () {
		var data = RFM.data;
		var clip = data.clip;
		if (!clip) return;
		var path = data.file.path;
		// a folder is left out of a paste into itself; a copy into its own folder gets the app's new name ("copy")
		var j = JSON.parse(JSON.stringify(clip.j)), from = j.file.path, names = {};
		for (var i = 0; i < data.file.data.length; i++) names[data.file.data[i].name] = i;
		j.file.list = j.file.list.filter(function (item) {
			if (item.name !== undefined && path.indexOf(from + item.name + '/') === 0) {
				RFM.view.message('Cannot paste ' + item.name + ' into itself');
				return false;
			}
			if (clip.a === RFM.A.COPY && from === path && names.hasOwnProperty(item.name)) {
				item.copy = data.copyName(item.name, data.isFolder(names[item.name]), names);
			}
			return true;
		});
		j.file.size = j.file.list.length;
		if (!j.file.size) return;
		RFM.control.check(clip.a, path, j, (clip.a === RFM.A.COPY ? 'Copy' : 'Move') + ' here?', function () {
			data.clip = null;
			RFM.control.list(path, {a: clip.a, j: j});
		});
	},

	cancel: function () {
		RFM.data.clip = null;
		RFM.data.selected = {};
		RFM.view.list();
	},

	rename: function () {
		var data = RFM.data;
		var index = data.indices()[0];
		if (index === undefined) return;
		var name = window.prompt('New name', data.file.data[index].name);
		if (!name || name === data.file.data[index].name) return;
		// a name in use is refused, as the app's rename warns of it
		for (var i = 0; i < data.file.data.length; i++) {
			if (data.file.data[i].name === name) {
				RFM.view.message(data.word('rename', 'Rename') + ': ' + name + ' exists');
				return;
			}
		}
		var j = data.selection([index]);
		var path = data.file.path;
		RFM.control.check(RFM.A.RENAME, path, j, null, function () {
			RFM.control.list(path, {a: RFM.A.RENAME, r: name, j: j});
		});
	},

	remove: function () {
		var data = RFM.data;
		var j = data.selection();
		if (!j) return;
		var path = data.file.path;
		RFM.control.check(RFM.A.REMOVE, path, j, 'Delete?', function () {
			RFM.control.list(path, {a: RFM.A.REMOVE, j: j});
		});
	},

	// favourite: the selected item (q=g) or the listed folder (q=l&a=f)
	favor: function () {
		var data = RFM.data;
		var index = data.indices()[0];
		if (index === undefined) {
			RFM.control.list(data.file.path, {a: RFM.A.FAVOR});
		} else {
			RFM.util.post({q: RFM.Q.REGISTER, a: RFM.A.FAVOR, p: data.itemPath(index)}, RFM.control.refresh);
		}
	},

	// share: the selected item or the listed folder; adding asks for a key and the options
	share: function () {
		var data = RFM.data;
		var index = data.indices()[0];
		var shared = index === undefined ? data.file.share === 1 : data.file.list[index].share === 1;
		var path = index === undefined ? data.file.path : data.itemPath(index);
		var params = {q: RFM.Q.REGISTER, a: RFM.A.SHARE, p: path};
		if (!shared) {
			var key = window.prompt('Share key', Math.random().toString(36).slice(2, 10));
			if (!key) return;
			var opt = window.prompt('Options: u upload, a add folder, r remove, n rename, d download', 'xxxxd');
			if (opt === null) return;
			var s = '';
			for (var i = 0; i < RFM.SHARE_OPTIONS.length; i++) {
				var letter = RFM.SHARE_OPTIONS.charAt(i);
				s += opt.indexOf(letter) >= 0 ? letter : 'x';
			}
			params.k = key;
			params.s = s;
		}
		RFM.util.post(params, function () {
			if (params.k) {
				RFM.view.message('Share link: ' + location.protocol + '//' + location.host + '/#' + encodeURIComponent(params.k));
			}
			RFM.control.refresh();
		});
	},

	info: function () {
		var data = RFM.data;
		var index = data.indices()[0];
		if (index === undefined) {
			RFM.view.info(null);
			return;
		}
		RFM.util.get({q: RFM.Q.INFO, p: data.itemPath(index)}, RFM.view.info, function () {
			RFM.view.info(null);
		});
	},

	// q=p&a=u with the size, then q=u with one multipart part per file, one file at a time
	upload: function (files) {
		var data = RFM.data;
		var path = data.file.path;
		var queue = Array.prototype.slice.call(files);
		var next = function () {
			var f = queue.shift();
			if (!f) {
				RFM.control.list(path);
				return;
			}
			RFM.control.check(RFM.A.UPLOAD, path, {size: f.size}, null, function () {
				var form = new FormData();
				form.append('file', f, f.name);
				var xhr = new XMLHttpRequest();
				xhr.open('POST', RFM.util.url({q: RFM.Q.UPLOAD, p: path + f.name}));
				xhr.upload.onprogress = function (e) {
					if (e.lengthComputable) RFM.view.message(f.name + ' ' + Math.round(100 * e.loaded / e.total) + '%');
				};
				xhr.onload = function () {
					RFM.view.message(xhr.status === 200 ? f.name + ' uploaded' : f.name + ' failed (' + xhr.status + ')');
					next();
				};
				xhr.onerror = function () {
					RFM.view.message(f.name + ' failed');
					next();
				};
				xhr.send(form);
			});
		};
		next();
	},

	color: function (index) {
		var data = RFM.data;
		RFM.util.get({q: RFM.Q.STATE, j: {conf: {update: true, time: data.info.time || 0, color: {index: index}}}}, function (json) {
			if (json.conf && json.conf.color) {
				data.conf.color = json.conf.color;
				RFM.view.conf();
			}
			if (json.info) data.info = json.info;
		});
	},

	power: function () {
		if (window.confirm('Stop the server?')) {
			RFM.util.get({q: RFM.Q.STATE, j: {conf: {power: true}}});
		}
	}
};

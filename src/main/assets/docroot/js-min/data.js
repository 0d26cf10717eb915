/*#1#*/
// State of the main page. The server's main.html rewrite defines RFM.data.setTimestamp after this
// file, so RFM.data must exist before it.
var RFM = RFM || {};

RFM.data = {
	timestamp: '',
	setTimestamp: function () {
	},

	conf: {},      // {shared, color{index, active, ...}, word{lang, list}}
	info: {},      // {time, storage, server, client, network, notification}
	menu: null,    // {grid, list:[{tag, menu, path, name, icons, grid, album, down, sort}]}
	file: null,    // the listing shown: {menu, home, path, name, back, opt?, favor, share, list, data, family?}
	guest: false,  // logged in with a share key

	order: 'a',    // 'a' ascending, 'd' descending
	sort: 'n',     // 'n' name, 's' size, 't' time
	hidden: false, // list dot/hidden files
	album: true,   // media sections by album
	selected: {},  // index in file.list -> true
	clip: null,    // {a: 'c'|'m', j: selection} waiting to be pasted

	// the "o" parameter of q=l
	options: function () {
		return this.order + this.sort + (this.hidden ? 'h' : '') + (this.album ? 'b' : '');
	},

	// a word from conf.word.list ("Copy<c>" gives "Copy"), or the fallback
	word: function (name, fallback) {
		var list = this.conf.word && this.conf.word.list;
		var w = list && list[name];
		return w ? w.replace(/<[^>]*>$/, '') || fallback : fallback;
	},

	indices: function () {
		var out = [];
		for (var i in this.selected) {
			if (this.selected.hasOwnProperty(i) && this.selected[i]) out.push(parseInt(i, 10));
		}
		return out.sort(function (a, b) {
			return a - b;
		});
	},

	// the selection as JsonFile.read takes it: the "data" entries of the chosen items
	selection: function (indices) {
		var file = this.file;
		indices = indices || this.indices();
		if (!file || !indices.length) return null;
		var list = [];
		for (var n = 0; n < indices.length; n++) {
			var d = file.data[indices[n]] || {};
			var item = {select: true};
			if (d.name !== undefined) item.name = d.name;
			if (d.id !== undefined) item.id = d.id;
			if (d.path !== undefined) item.path = d.path;
			list.push(item);
		}
		return {file: {menu: file.menu, path: file.path, list: list, size: list.length}};
	},

	// the server path of an item of the listing
	itemPath: function (index) {
		var d = this.file.data[index] || {};
		return d.path || this.file.path + (d.id !== undefined ? d.id : d.name);
	},

	// the name the app gives a copy in its own folder (FileUtils.uniqueFile with " Copy"): "a.txt" gives
	// "a Copy 1.txt", or "a Copy 2.txt" when that is taken; a folder's name is not split at a dot
	copyName: function (name, folder, taken) {
		var dots = /^\.*/.exec(name)[0], rest = name.slice(dots.length), i = rest.lastIndexOf('.');
		if (folder || i <= 0) i = rest.length;
		var base = dots + rest.slice(0, i) + ' Copy ', ext = rest.slice(i) === '.' ? '' : rest.slice(i), n = 1;
		while (taken.hasOwnProperty(base + n + ext)) n++;
		taken[base + n + ext] = true;
		return base + n + ext;
	},

	isFolder: function (index) {
		var item = this.file.list[index] || {};
		return !!(item.album || item.side || (item.auth && item.auth.charAt(0) === 'd'));
	},

	// "uarnd" letter allowed: always for the owner, by the share's options for a guest
	allows: function (letter) {
		if (!this.guest) return true;
		var opt = this.file && this.file.opt;
		return !!opt && opt.indexOf(letter) >= 0;
	},

	// writing into the listed folder makes sense for real folders and share entries
	writable: function () {
		var path = this.file ? this.file.path : '';
		return path.charAt(0) === '/' || (this.guest && /^Share\/[^\/]+\//.test(path));
	}
};

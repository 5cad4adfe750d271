/*
 * Page reader for comics and for PDF and DjVu books. reader.html is opened as
 * reader.html#?docId=ID[&revProxy=P]&startIndex=N&type=comic|book&nbPages=N[&storeBookmarksInCookies=true|false].
 * Each page is the image <root>comicreader/<docId>?page=<index>&width=<width> (bookreader/ for books),
 * index 0-based. The page shown is kept as the bookmark: in a cookie, or through the user API
 * <root>user-api/bookmark?docId=&isBook=.
 */
(function() {
	'use strict';

	var params = {};
	location.hash.replace(/^#\??/, '').split('&').forEach(function(pair) {
		if (pair) {
			var i = pair.indexOf('=');
			var name = decodeURIComponent(i < 0 ? pair : pair.substring(0, i));
			params[name] = i < 0 ? '' : decodeURIComponent(pair.substring(i + 1));
		}
	});

	var docId = params.docId;
	var isBook = params.type === 'book';
	var nbPages = parseInt(params.nbPages, 10) || 0;
	var rootUrl = params.revProxy ? '/' + params.revProxy + '/' : '/';
	var pageUrl = rootUrl + (isBook ? 'bookreader/' : 'comicreader/') + encodeURIComponent(docId);
	var storeBookmarksInCookies = params.storeBookmarksInCookies === 'true';
	var bookmarkCookie = (isBook ? 'BookBookmark' : 'ComicBookmark') + docId;
	var bookmarkUrl = rootUrl + 'user-api/bookmark?docId=' + encodeURIComponent(docId) + '&isBook=' + isBook;

	var image = document.getElementById('page');
	var label = document.getElementById('pagelabel');
	var gotoField = document.getElementById('gotopage');
	var current = -1;
	var opened = false;

	function pageWidth() {
		return Math.round(image.parentNode.clientWidth * (window.devicePixelRatio || 1));
	}

	function pageSrc(index) {
		return pageUrl + '?page=' + index + '&width=' + pageWidth();
	}

	function isValid(index) {
		return index >= 0 && (nbPages <= 0 || index < nbPages);
	}

	function showPage(index) {
		if (!isValid(index) || index === current) {
			return;
		}
		current = index;
		image.src = pageSrc(index) + (opened ? '' : '&opening=true');
		opened = true;
		label.textContent = (index + 1) + (nbPages > 0 ? ' / ' + nbPages : '');
		gotoField.value = index + 1;
		document.getElementById('firstpage').disabled = document.getElementById('prevpage').disabled = index === 0;
		document.getElementById('lastpage').disabled = document.getElementById('nextpage').disabled = !isValid(index + 1);
		window.scrollTo(0, 0);
		saveBookmark(index);
		if (isValid(index + 1)) {
			new Image().src = pageSrc(index + 1);
		}
	}

	function readCookie(name) {
		var cookies = document.cookie.split(';');
		for (var i = 0; i < cookies.length; i++) {
			var cookie = cookies[i].trim();
			if (cookie.indexOf(name + '=') === 0) {
				return cookie.substring(name.length + 1);
			}
		}
		return null;
	}

	function saveBookmark(index) {
		if (storeBookmarksInCookies) {
			document.cookie = bookmarkCookie + '=' + index + '; path=/; max-age=31536000';
		} else {
			var request = new XMLHttpRequest();
			request.open('PUT', bookmarkUrl);
			request.setRequestHeader('Content-Type', 'application/json');
			request.send(JSON.stringify({ documentId: parseInt(docId, 10), isBook: isBook, mark: String(index),
					isFinished: nbPages > 0 && index >= nbPages - 1, lastUpdate: Date.now() }));
		}
	}

	function loadBookmark(callback) {
		if (storeBookmarksInCookies) {
			callback(readCookie(bookmarkCookie));
		} else {
			var request = new XMLHttpRequest();
			request.open('GET', bookmarkUrl);
			request.onload = function() {
				var mark = null;
				if (request.status === 200) {
					try {
						mark = JSON.parse(request.responseText).mark;
					} catch (e) {
						mark = null;
					}
				}
				callback(mark);
			};
			request.onerror = function() {
				callback(null);
			};
			request.send();
		}
	}

	document.getElementById('closereader').onclick = function() {
		history.back();
	};
	document.getElementById('firstpage').onclick = function() {
		showPage(0);
	};
	document.getElementById('prevpage').onclick = function() {
		showPage(current - 1);
	};
	document.getElementById('nextpage').onclick = function() {
		showPage(current + 1);
	};
	document.getElementById('lastpage').onclick = function() {
		showPage(nbPages - 1);
	};
	document.getElementById('gotoform').onsubmit = function(event) {
		event.preventDefault();
		showPage(parseInt(gotoField.value, 10) - 1);
	};
	if (nbPages > 0) {
		gotoField.max = nbPages;
	}
	// A click on the left third of the page goes back, elsewhere forward
	image.onclick = function(event) {
		var box = image.getBoundingClientRect();
		showPage(event.clientX - box.left < box.width / 3 ? current - 1 : current + 1);
	};
	document.onkeydown = function(event) {
		if (event.target === gotoField) {
			return;
		}
		if (event.key === 'ArrowLeft') {
			showPage(current - 1);
		} else if (event.key === 'ArrowRight') {
			showPage(current + 1);
		}
	};

	// Opens at the requested page, or at the bookmark when the requested page is the first one
	var startIndex = parseInt(params.startIndex, 10) || 0;
	loadBookmark(function(mark) {
		var bookmarked = parseInt(mark, 10);
		showPage(startIndex === 0 && isValid(bookmarked) ? bookmarked : startIndex);
	});
})();

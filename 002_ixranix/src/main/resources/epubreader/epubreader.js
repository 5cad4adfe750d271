/*
 * Epub reader: runs in every chapter page served by the epub reader. The server adds the hidden
 * divs #spineIndex, #bookId, #tocUrl, #storeBookmarksInCookies and #proxyPrefix, and the global
 * fontList. A click on the page shows or hides the menu (static/menu.html in #menuFrame); the
 * left and right arrow keys open the previous and next chapter. The reading position is saved as
 * the bookmark "<spineIndex>#<scroll ratio>", in cookie EpubBookmark<bookId> or through the user API.
 */
angular.module('readerApp', ['ngCookies']).controller('readerController',
		['$scope', '$cookies', '$http', '$window', '$timeout', function($scope, $cookies, $http, $window, $timeout) {

	function info(id) {
		var element = document.getElementById(id);
		return element ? element.textContent.trim() : '';
	}

	var spineIndex = parseInt(info('spineIndex'), 10);
	var bookId = info('bookId');
	var tocUrl = info('tocUrl');
	var storeBookmarksInCookies = info('storeBookmarksInCookies') === 'true';
	var proxyPrefix = info('proxyPrefix');
	var rootUrl = proxyPrefix ? '/' + proxyPrefix + '/' : '/';
	var bookmarkUrl = rootUrl + 'user-api/bookmark?docId=' + bookId + '&isBook=true';
	var bookmarkCookie = 'EpubBookmark' + bookId;
	var fontCookie = 'EpubFont';
	var fontStyle = null;
	var saveTimer = null;

	$scope.displayMenu = false;
	$scope.fonts = $window.fontList || ['Default'];
	$scope.font = $cookies.get(fontCookie) || 'Default';

	$scope.toggleMenu = function() {
		$scope.displayMenu = !$scope.displayMenu;
	};

	$scope.handleKey = function(event) {
		if (event.key === 'Escape') {
			$scope.displayMenu = false;
		} else if (!$scope.displayMenu && (event.key === 'ArrowLeft' || event.key === 'ArrowRight')) {
			var link = document.getElementById(event.key === 'ArrowLeft' ? 'prevchapter' : 'nextchapter');
			if (link) {
				$window.location.href = link.getAttribute('href');
			}
		}
	};

	$scope.openToc = function() {
		$window.location.href = tocUrl;
	};

	$scope.setFont = function(font) {
		$scope.font = font;
		$cookies.put(fontCookie, font, { path: '/', expires: new Date(Date.now() + 365 * 24 * 3600 * 1000) });
		applyFont();
	};

	function applyFont() {
		if (!fontStyle) {
			fontStyle = document.createElement('style');
			document.head.appendChild(fontStyle);
		}
		fontStyle.textContent = ($scope.font && $scope.font !== 'Default')
				? 'body, body * { font-family: \'' + $scope.font.replace(/'/g, '') + '\' !important; }' : '';
	}

	// Scroll position in the chapter, from 0 (top) to 1 (bottom)
	function scrollRatio() {
		var max = document.documentElement.scrollHeight - $window.innerHeight;
		return max > 0 ? Math.min(1, Math.max(0, $window.pageYOffset / max)) : 0;
	}

	function saveBookmark() {
		var ratio = scrollRatio();
		var mark = spineIndex + '#' + ratio.toFixed(4);
		if (storeBookmarksInCookies) {
			// Written as is: the server splits the raw value on '#'
			document.cookie = bookmarkCookie + '=' + mark + '; path=/; max-age=31536000';
		} else {
			var finished = !document.getElementById('nextchapter') && ratio >= 0.98;
			$http.put(bookmarkUrl, { documentId: parseInt(bookId, 10), isBook: true, mark: mark,
					isFinished: finished, lastUpdate: Date.now() });
		}
	}

	// Goes back to the saved position when the bookmark is in this chapter, then keeps the
	// bookmark up to date while the reader scrolls.
	function restorePosition(mark) {
		var parts = mark ? mark.split('#') : [];
		if (parts.length === 2 && parseInt(parts[0], 10) === spineIndex) {
			var max = document.documentElement.scrollHeight - $window.innerHeight;
			$window.scrollTo(0, Math.round((parseFloat(parts[1]) || 0) * max));
		}
		saveBookmark();
		$window.addEventListener('scroll', function() {
			if (saveTimer) {
				$timeout.cancel(saveTimer);
			}
			saveTimer = $timeout(saveBookmark, 1000, false);
		});
	}

	function loadBookmark() {
		if (storeBookmarksInCookies) {
			restorePosition($cookies.get(bookmarkCookie));
		} else {
			$http.get(bookmarkUrl).then(function(response) {
				restorePosition(response.status === 200 && response.data ? response.data.mark : null);
			}, function() {
				restorePosition(null);
			});
		}
	}

	// The menu frame calls back into the reader through window.epubReaderMenu
	$window.epubReaderMenu = {
		fonts: $scope.fonts,
		getFont: function() {
			return $scope.font;
		},
		setFont: function(font) {
			$scope.$apply(function() {
				$scope.setFont(font);
			});
		},
		openToc: function() {
			$scope.openToc();
		},
		close: function() {
			$scope.$apply(function() {
				$scope.displayMenu = false;
			});
		}
	};
	var menuFrame = document.getElementById('menuFrame');
	function connectMenu() {
		if (menuFrame && menuFrame.contentWindow && menuFrame.contentWindow.initMenu) {
			menuFrame.contentWindow.initMenu($window.epubReaderMenu);
		}
	}
	if (menuFrame) {
		menuFrame.addEventListener('load', connectMenu);
		connectMenu();
	}

	applyFont();
	if (document.readyState === 'complete') {
		loadBookmark();
	} else {
		$window.addEventListener('load', loadBookmark);
	}
}]);

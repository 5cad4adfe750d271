/* Page script of the library pages (included by every page header). */

function isShown(el) {
  return el && window.getComputedStyle(el).display !== "none";
}

function setShown(el, shown) {
  if (el) {
    el.style.display = shown ? "block" : "none";
  }
}

/* Shows the popup showId (with the dim overlay) or hides it when it is shown, and hides the
   three other popups. */
function showHidePopupMenu(showId, hideId1, hideId2, hideId3) {
  var popup = document.getElementById(showId);
  var show = !isShown(popup);
  [hideId1, hideId2, hideId3].forEach(function (id) {
    setShown(document.getElementById(id), false);
  });
  setShown(popup, show);
  setShown(document.getElementById("dimoverlay"), show);
}

/* Loads the HTML answered by url into the element elementId. */
function loadInto(elementId, url) {
  var element = document.getElementById(elementId);
  if (!element) {
    return;
  }
  element.innerHTML = "";
  var request = new XMLHttpRequest();
  request.onreadystatechange = function () {
    if (request.readyState === 4) {
      element.innerHTML = request.status === 200 ? request.responseText : "Could not load details";
    }
  };
  request.open("GET", url, true);
  request.send();
}

function loadBookDetails(id, rootUrl) {
  loadInto("bookdetails", rootUrl + "bookdetails/" + id);
}

function loadComicDetails(id, rootUrl) {
  loadInto("comicdetails", rootUrl + "comicdetails/" + id);
}

/* Writes what the browser tells about itself into the element elementId. */
function displayBrowserInfo(elementId) {
  var element = document.getElementById(elementId);
  if (!element) {
    return;
  }
  var rows = [
    ["Browser: ", navigator.userAgent],
    ["Platform: ", navigator.platform],
    ["Language: ", navigator.language],
    ["Cookies enabled: ", String(navigator.cookieEnabled)],
    ["Screen size: ", screen.width + " x " + screen.height],
    ["Window size: ", window.innerWidth + " x " + window.innerHeight],
    ["Pixel ratio: ", String(window.devicePixelRatio)]
  ];
  var table = document.createElement("table");
  rows.forEach(function (row) {
    var tr = document.createElement("tr");
    row.forEach(function (text) {
      var td = document.createElement("td");
      td.textContent = text;
      tr.appendChild(td);
    });
    table.appendChild(tr);
  });
  element.innerHTML = "";
  element.appendChild(table);
}

// Item taps and selection of the reader page; the app calls these through javascript: urls.
var selectedId = null;

function onTapItem(el) {
    nativeNotifier.tapItem(el.id);
}

function selectItemByTap(id) {
    if (selectedId != null) {
        var old = document.getElementById(selectedId);
        if (old != null) {
            old.className = old.className.replace(/ ?selected/, "");
        }
    }
    var el = document.getElementById(id);
    if (el != null) {
        el.className = el.className + " selected";
        selectedId = id;
    }
}

function scrollToItem(id) {
    var el = document.getElementById(id);
    if (el != null) {
        nativeNotifier.scrollTo(0, el.offsetTop);
    }
}

function selectChunkOnPause(id) {
    var el = document.getElementById(id);
    if (el != null) {
        el.className = "selectedChunk";
        nativeNotifier.scrollTo(0, el.offsetTop);
    }
}

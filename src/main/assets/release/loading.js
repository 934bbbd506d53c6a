// Functions the app calls on the loading pages (setSysWebViewJs): a progress bar and a hint line.
function setProgress(p) {
    document.getElementById('bar').style.width = Math.max(0, Math.min(100, p)) + '%';
}
function setHintText(t) {
    document.getElementById('hint').textContent = t;
}

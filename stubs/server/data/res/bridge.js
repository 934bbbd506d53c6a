// Shared by the stub server's pages: the page's side of gbxBridge, then the gameReady request.
var callbacks = {}, nextId = 1;
gbxBridge.sendCallback = function (id, json) {
    if (callbacks[id]) { callbacks[id](JSON.parse(json)); delete callbacks[id]; }
};
gbxBridge.callFunction = function (json) {
    var c = JSON.parse(json);
    document.getElementById('state').textContent = c.name + ' ' + JSON.stringify(c.args);
};
callbacks[nextId] = function () {};
gbxBridge.startEvent(JSON.stringify({name: 'gameReady', callbackId: nextId++, args: []}));

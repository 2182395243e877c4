// Ad selector served to the tests: every ad names the slots it runs in and how many times it may be shown.
var adSelector = (function () {
    var ads = __ADS__;

    function Selector() {
        this.enabled = {};
        this.shown = {};
    }

    Selector.prototype.getAdList = function () {
        return ads.map(function (ad) { return { id: ad.id, url: ad.url, byteSize: 0 }; });
    };

    Selector.prototype.enableAd = function (id) {
        this.enabled[id] = true;
    };

    Selector.prototype.getAd = function (context) {
        var self = this;
        var found = ads.filter(function (ad) {
            return self.enabled[ad.id] && ad.slots.indexOf(context.slotName) >= 0 && (self.shown[ad.id] || 0) < ad.maxShows;
        })[0];
        return { currentState: this.getState(), id: found ? found.id : null };
    };

    Selector.prototype.didShowAdForSlot = function (id, slot) {
        this.shown[id] = (this.shown[id] || 0) + 1;
    };

    Selector.prototype.didNotShowAdForSlot = function (id, slot) {
    };

    Selector.prototype.getState = function () {
        return JSON.stringify({ shown: this.shown });
    };

    Selector.prototype.setState = function (state) {
        this.shown = JSON.parse(state).shown;
    };

    var instance = new Selector();
    return { getInstance: function () { return instance; } };
})();

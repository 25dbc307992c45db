// The module list that cordova.js reads. The app's plug-ins are native features that pages call
// with cordova.exec, so it lists no JavaScript modules.
cordova.define('cordova/plugin_list', function(require, exports, module) {
    module.exports = [];
});

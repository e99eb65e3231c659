// Web UI part of the teamforge-slave plug-in, registered in slave mode only: the replica's pages
// get no actions of their own (the replica banner comes from the message of the day).
Gerrit.install(function(self) {
});

// Stand-in for the app's chat server, written for this project (test code, not part of the app):
// my profile, push settings, area and keyword lists (steps 8 and 14).
package chatserver;

class MeActs {

    static void install(Acts acts) {
    }
}

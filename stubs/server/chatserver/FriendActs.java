// Stand-in for the app's chat server, written for this project (test code, not part of the app):
// friends, friend groups and friend messages (step 13).
package chatserver;

class FriendActs {

    static void install(Acts acts) {
    }
}

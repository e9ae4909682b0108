// Stand-in for the app's chat server, written for this project (test code, not part of the app):
// chat rooms: messages, history, members, mutes and bans (step 9).
package chatserver;

class RoomActs {

    static void install(Acts acts) {
    }
}

// Stand-in for the app's chat server, written for this project (test code, not part of the app):
// private chat, paid questions, payments and notices (step 12).
package chatserver;

class PrivateActs {

    static void install(Acts acts) {
    }
}

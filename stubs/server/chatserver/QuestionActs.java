// Stand-in for the app's chat server, written for this project (test code, not part of the app):
// pending reward questions (step 10).
package chatserver;

class QuestionActs {

    static void install(Acts acts) {
    }
}

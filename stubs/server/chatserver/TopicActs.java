// Stand-in for the app's chat server, written for this project (test code, not part of the app):
// topics and expert Q\&A (step 11).
package chatserver;

class TopicActs {

    static void install(Acts acts) {
    }
}

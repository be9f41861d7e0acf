/* Stand-in for libBugly, the crash reporter's native handler, which both activities load: it holds
   nothing, so that System.loadLibrary("Bugly") succeeds off a device. */

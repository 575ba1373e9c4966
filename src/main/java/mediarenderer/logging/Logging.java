/*
 * Static entry point for logging: every method forwards unchanged to whichever ILogger is held in
 * the public field logger. The default implementation ignores every call, so logging stays silent
 * until something assigns a real logger such as an AndroidLogger. The class name matters:
 * AndroidLogger.getCallerName skips stack frames whose class ends in "Logging", so for calls
 * passing through here the tag becomes the class that called these static methods.
 */
package mediarenderer.logging;

public class Logging {
    
    
    /**
     * Mutable and public; assigning null makes every forwarder below throw NullPointerException.
     * An AndroidLogger called directly, with no Logging frame on the stack, finds no caller name.
     */
    public static ILogger logger = new ILogger() {

        // Empty bodies: every interface method is implemented and discards its arguments.
        public void Log(Throwable exception) {
        }

        public void Log(String message, Throwable exception) {
        }

        public void Log(String message) {
        }

        public void LogI(String message) {
        }

        public void LogI(Throwable exception) {
        }

        public void LogI(String message, Throwable exception) {
        }

        public void LogW(String message) {
        }

        public void LogW(Throwable exception) {
        }

        public void LogW(String message, Throwable exception) {
        }

        public void LogE(String message) {
        }

        public void LogE(Throwable exception) {
        }

        public void LogE(String message, Throwable exception) {
        }

        public void Log(boolean enabled, String message, Throwable exception) {
        }

        public void Log(boolean enabled, String message) {
        }

        public void Log(boolean enabled, Throwable exception) {
        }

        public void LogI(boolean enabled, String message, Throwable exception) {
        }

        public void LogI(boolean enabled, String message) {
        }

        public void LogI(boolean enabled, Throwable exception) {
        }

        public void LogW(boolean enabled, String message) {
        }

        public void LogW(boolean enabled, Throwable exception) {
        }

        public void LogW(boolean enabled, String message, Throwable exception) {
        }

        public void LogE(boolean enabled, String message) {
        }

        public void LogE(boolean enabled, Throwable exception) {
        }

        public void LogE(boolean enabled, String message, Throwable exception) {
        }

    } ;    
        
    /**
     * Each forwarder adds one frame of this class, which AndroidLogger's caller lookup skips. If a
     * forwarder went through a helper whose class name does not end in Logging, that helper would
     * become the tag.
     */
    public static void Log(String message) {
        logger.Log(message);
    }
    
    public static void Log(Throwable exception) {
        logger.Log(exception);
    }
    
    /**
     * The boolean overloads pass the call-site switch through untouched; whether it is honoured
     * depends on the installed logger.
     */
    public static void Log(boolean enabled, String message, Throwable exception) {
        logger.Log(enabled, message, exception);
    }

    public static void Log(boolean enabled, String message) {
        logger.Log(enabled, message);
    }
    
    public static void Log(boolean enabled, Throwable exception) {
        logger.Log(enabled, exception);
    }
    
    public static void Log(String message, Throwable exception) {
        logger.Log(message, exception);
    }
    
    public static void LogI(String message) {
        logger.LogI(message);
    }
    
    public static void LogI(Throwable exception) {
        logger.LogI(exception);
    }

    public static void LogI(boolean enabled, String message, Throwable exception) {
        logger.LogI(enabled, message, exception);
    }

    public static void LogI(boolean enabled, String message) {
        logger.LogI(enabled, message);
    }
    
    public static void LogI(boolean enabled, Throwable exception) {
        logger.LogI(enabled, exception);
    }
    
    public static void LogI(String message, Throwable exception) {
        logger.LogI(message, exception);
    }

    public static void LogW(String message) {
        logger.LogW(message);
    }
    
    public static void LogW(Throwable exception) {
        logger.LogW(exception);
    }
    
    public static void LogW(String message, Throwable exception) {
        logger.LogW(message, exception);
    }
    
    public static void LogW(boolean enabled, String message) {
        logger.LogW(enabled, message);
    }
    
    public static void LogW(boolean enabled, Throwable exception) {
        logger.LogW(enabled, exception);
    }

    public static void LogW(boolean enabled, String message, Throwable exception) {
        logger.LogW(enabled, message, exception);
    }
    
    /**
     * Error calls forward the same way; with an AndroidLogger, LogE(Throwable) and LogE(String,
     * Throwable) write regardless of its level flags.
     */
    public static void LogE(String message) {
        logger.LogE(message);
    }
    
    public static void LogE(Throwable exception) {
        logger.LogE(exception);
    }
    
    public static void LogE(String message, Throwable exception) {
        logger.LogE(message, exception);
    }
    
    public static void LogE(boolean enabled, String message) {
        logger.LogE(enabled, message);
    }
    
    public static void LogE(boolean enabled, Throwable exception) {
        logger.LogE(enabled, exception);
    }

    public static void LogE(boolean enabled, String message, Throwable exception) {
        logger.LogE(enabled, message, exception);
    }
    
}

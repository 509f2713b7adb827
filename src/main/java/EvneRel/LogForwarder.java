/*
 * Forwards each logged level and message to the sender when the sender is an ola, and drops them
 * otherwise.
 */
package EvneRel;

class LogForwarder extends gn {
    private ola listener;
    
    public LogForwarder(Object sender, Object rec) {
        super(sender, rec);
        
        if (sender instanceof ola) {
            listener = (ola) sender;
        }
    }
    
    @Override
    public void a(int level, String msg) {
        if (listener != null) {
            listener.a(level, msg);
        }
    }
}

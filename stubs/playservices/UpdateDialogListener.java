/* Stand-in for Play services' update-dialog listener (play-services-base, an AAR not on the class path): the fields the app reads. */
package playservices;

public class UpdateDialogListener {
    /** Holds the ResolverHolder whose resolver is the ErrorDialogHelper. */
    public Object holder;
    /** The shown android.app.AlertDialog. */
    public Object dialog;
}

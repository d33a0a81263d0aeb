/* Stand-in for Play services' lifecycle holder (play-services-base, an AAR not on the class path): the field the app reads. */
package support;

public class ResolverHolder {
    public Object resolver;
}

// Stand-in in this project for the Google Mobile Ads SDK adapter creator (shrunk name wa).
package c.b.a.b.e.a;

public class wa {}

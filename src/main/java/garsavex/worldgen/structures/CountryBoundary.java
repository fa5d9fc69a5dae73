/*
 * Tests whether an axis-aligned rectangle lies wholly inside a country outline made of polygons,
 * each an outer ring followed by hole rings. Rings are flat arrays of alternating x and z values
 * and keep a bounding box for quick rejection. A rectangle is accepted when all four corners lie
 * inside one polygon and no ring edge of that polygon touches it.
 */
package garsavex.worldgen.structures;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntPredicate;

/** Compact country predicate over polygon rings with holes. */
public final class CountryBoundary {
    private final List<Polygon> polygons;

    /**
     * x0, z0, x1, z1 are the ring's bounding box, filled in by the one-argument constructor.
     */
    private record Ring(double[] xy, double x0, double z0, double x1, double z1) {
        Ring(double[] xy) { this(xy, min(xy,0), min(xy,1), max(xy,0), max(xy,1)); }
        static double min(double[] a, int o){double v=Double.POSITIVE_INFINITY; for(int i=o;i<a.length;i+=2)v=Math.min(v,a[i]); return v;}
        static double max(double[] a, int o){double v=Double.NEGATIVE_INFINITY; for(int i=o;i<a.length;i+=2)v=Math.max(v,a[i]); return v;}
        /**
         * Even-odd ray test: each edge straddling z whose crossing lies east of x toggles in; j
         * starts at the last point so the closing edge is included.
         */
        boolean inside(double x,double z){if(x<x0||x>x1||z<z0||z>z1)return false;boolean in=false;for(int i=0,j=xy.length-2;i<xy.length;j=i,i+=2)if((xy[i+1]>z)!=(xy[j+1]>z)&&x<(xy[j]-xy[i])*(z-xy[i+1])/(xy[j+1]-xy[i+1])+xy[i])in=!in;return in;}
        /**
         * Edges here join consecutive stored points; the box test first skips rings that cannot
         * reach the rectangle.
         */
        boolean crosses(double w,double s,double e,double n){if(x1<w||x0>e||z1<s||z0>n)return false;for(int i=2;i<xy.length;i+=2)if(segment(xy[i-2],xy[i-1],xy[i],xy[i+1],w,s,e,n))return true;return false;}
    }

    private record Polygon(List<Ring> rings) {
        /**
         * The first ring is the outer boundary; a point inside any later ring lies in a hole.
         */
        boolean contains(double x,double z){return rings.getFirst().inside(x,z)&&rings.stream().skip(1).noneMatch(r->r.inside(x,z));}
        /**
         * Corners alone would miss a hole or notch within the rectangle, so any edge touching it,
         * even along its border, refuses it.
         */
        boolean rectangle(double w,double s,double e,double n){if(!contains(w,s)||!contains(w,n)||!contains(e,s)||!contains(e,n))return false;return rings.stream().noneMatch(r->r.crosses(w,s,e,n));}
    }

    public CountryBoundary(double[][][] rings) {
        this.polygons = Arrays.stream(rings).map(p -> new Polygon(Arrays.stream(p).map(r -> {
            // Each ring needs at least four points, stored as an even number of values.
            if (r.length < 8 || r.length % 2 != 0) throw new IllegalArgumentException("Malformed ring");
            for (double v : r) if (!Double.isFinite(v)) throw new IllegalArgumentException("Non-finite ring");
            // Cloning keeps later changes to the caller's arrays out of the boundary.
            return new Ring(r.clone());
        }).toList())).toList();
    }

    /** True when the rectangle lies within one polygon, also after a shift of 360 degrees either way. */
    public boolean containsRectangle(double west,double south,double east,double north){
        // Also false for NaN bounds, since every comparison with NaN fails.
        if(!(west<east&&south<north))return false;
        // Each shift is tried against every polygon before the next shift.
        for(double shift:new double[]{0,-360,360})for(Polygon polygon:polygons)
            if(polygon.rectangle(west+shift,south,east+shift,north))return true;
        return false;
    }

    /** Variant limited to the polygon indices accepted by allowedPolygon. */
    boolean containsRectangle(double west,double south,double east,double north,IntPredicate allowedPolygon){
        if(!(west<east&&south<north))return false;
        for(double shift:new double[]{0,-360,360})for(int i=0;i<polygons.size();i++)
            if(allowedPolygon.test(i)&&polygons.get(i).rectangle(west+shift,south,east+shift,north))return true;
        return false;
    }

    /**
     * Approximate heap cost used as the cache weight: 64 base, 64 per polygon, 80 per ring and 8
     * per stored value, so one polygon with one 10-value ring counts 288.
     */
    long decodedBytes() {
        long bytes = 64;
        for (Polygon polygon : polygons) {
            bytes += 64;
            for (Ring ring : polygon.rings) bytes += 80 + ring.xy.length * 8L;
        }
        return bytes;
    }

    /**
     * Liang-Barsky clipping of segment a to b against x in [w, e] and z in [s, n]; each pair holds
     * the direction and the distance to one side.
     */
    private static boolean segment(double ax,double az,double bx,double bz,double w,double s,double e,double n){
        double t0=0,t1=1,dx=bx-ax,dz=bz-az;
        for(var c:new double[][]{{-dx,ax-w},{dx,e-ax},{-dz,az-s},{dz,n-az}}){
            // A segment parallel to a side and outside it misses; otherwise entering sides raise
            // t0, leaving sides lower t1, and t0 > t1 means no contact. Touching counts as
            // contact.
            if(c[0]==0){if(c[1]<0)return false;}else{double t=c[1]/c[0];if(c[0]<0)t0=Math.max(t0,t);else t1=Math.min(t1,t);if(t0>t1)return false;}
        }
        return true;
    }
}

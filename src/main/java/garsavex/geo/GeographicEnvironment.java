/*
 * Loads a saved geographic land-cover grid whose id is the SHA-256 of its own metadata, keeps one
 * instance per id, and samples five cover fractions at a latitude and longitude by bilinear
 * interpolation. Loading reads metadata from a directory named by a system property or from
 * classpath resources and checks both the identity and content hashes. It then either decodes a
 * zlib-compressed float grid or, when a RegionalRaster is registered for the payload, reads only
 * that raster's header and later fetches corner values through it. Sampling may blend in July
 * values from a monthly climate and values from a preserved environment, both loaded by id through
 * caches.
 */
package garsavex.geo;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.InflaterInputStream;

public final class GeographicEnvironment {
    /**
     * Five cover fractions, each validated on load to lie in 0..1 and kept in this order in the
     * interleaved grid.
     */
    public record Fields(double forest, double boreal, double tundra, double arid, double rock) {}
    /**
     * One instance per id; an id whose load throws is not stored, so a later require retries it.
     */
    private static final ConcurrentHashMap<String, GeographicEnvironment> DATA = new ConcurrentHashMap<>();
    private final int width, height; private final double west, south, east, north, step; private final float[] values;

    /**
     * When non-null, grid values come from it and values stays null.
     */
    private final RegionalRaster regional;
    private final String preservedId;
    private final String climateId;
    private final boolean global;
    /**
     * Classpath loading may use a registered regional raster unless
     * garsavex.originalGeographicTransport is "true"; a file root always reads the full grid.
     */
    private GeographicEnvironment(String id) { this(id, System.getProperty("garsavex.environmentRoot"), System.getProperty("garsavex.environmentRoot") == null && !Boolean.getBoolean("garsavex.originalGeographicTransport")); }
    GeographicEnvironment(String id, String root, boolean regionalAllowed) {
        try {
            byte[] packed;
            String base="/garsavex/environment/";
            com.google.gson.JsonObject meta;
            // Reading one byte past the limit tells an oversized file apart from one of exactly
            // 1,000,000 bytes.
            if (root!=null) try(java.io.InputStream i=java.nio.file.Files.newInputStream(java.nio.file.Path.of(root,"metadata.json"))){byte[] bytes=i.readNBytes(1_000_001); if(bytes.length>1_000_000)throw new java.io.IOException("Oversized environment metadata"); meta=com.google.gson.JsonParser.parseString(new String(bytes,java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();}
            else { try(java.io.InputStream probe=GeographicEnvironment.class.getResourceAsStream(base+id+"/metadata.json")) {if(probe!=null) base=base+id+"/";} try(java.io.InputStream i=GeographicEnvironment.class.getResourceAsStream(base+"metadata.json")) {if(i==null) throw new java.io.IOException("Missing offline environment metadata"); byte[] bytes=i.readNBytes(1_000_001); if(bytes.length>1_000_000) throw new java.io.IOException("Oversized environment metadata"); meta=com.google.gson.JsonParser.parseString(new String(bytes,java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();}}
            global=meta.has("region")&&meta.get("region").getAsString().equals("global");
            // preserved_environment_id and climate_id are optional links that sample and
            // validateDependencies follow.
            preservedId=meta.has("preserved_environment_id")?meta.get("preserved_environment_id").getAsString():null; climateId=meta.has("climate_id")?meta.get("climate_id").getAsString():null; if(!meta.get("environment_id").getAsString().equals(id)) throw new java.io.IOException("Offline environment identity mismatch");
            // The id must equal the SHA-256 hex of the remaining metadata, serialized with keys
            // sorted recursively and HTML escaping off, so the bytes being hashed are canonical.
            meta.remove("environment_id"); if(!hash(new com.google.gson.GsonBuilder().disableHtmlEscaping().create().toJson(sorted(meta)).getBytes(java.nio.charset.StandardCharsets.UTF_8)).equals(id)) throw new java.io.IOException("Environment metadata content hash mismatch");
            // May return null, in which case the full europe.vee payload is read below.
            regional=regionalAllowed?RegionalRaster.registered(id,RegionalRaster.Kind.ENVIRONMENT,meta.get("payload_sha256").getAsString()):null;
            if(regional==null) {
             try(java.io.InputStream i=root==null?GeographicEnvironment.class.getResourceAsStream(base+"europe.vee"):java.nio.file.Files.newInputStream(java.nio.file.Path.of(root,"europe.vee"))) {if(i==null) throw new java.io.IOException("Missing offline environment fields"); packed=i.readNBytes(40_000_001);}
             // The payload must be at most 40,000,000 bytes and hash to payload_sha256, which is
             // covered by the metadata hash.
             if(packed.length>40_000_000||!hash(packed).equals(meta.get("payload_sha256").getAsString())) throw new java.io.IOException("Offline environment payload hash mismatch");
            } else packed=null;
            // Layout is a magic int, width and height ints, five doubles, then width*height*5
            // floats. The extent must fit the world, have positive width and height, and match
            // width*step and height*step within 1e-5, e.g. west 0, east 10, step 0.5 needs width
            // 20. The 3,000,000-cell cap keeps width*height*5 inside int range.
            try(DataInputStream in=new DataInputStream(regional==null?new InflaterInputStream(new ByteArrayInputStream(packed)):new ByteArrayInputStream(regional.header()))) { if(in.readInt()!=RegionalRaster.Kind.ENVIRONMENT.magic) throw new IOException("Unknown environment format"); width=in.readInt(); height=in.readInt(); west=in.readDouble(); south=in.readDouble(); east=in.readDouble(); north=in.readDouble(); step=in.readDouble(); if(width<2||height<2||(long)width*height>3_000_000L||!Double.isFinite(step)||step<=0||!Double.isFinite(west)||!Double.isFinite(east)||!Double.isFinite(south)||!Double.isFinite(north)||west<-180||east>180||south<-90||north>90||west>=east||south>=north||Math.abs(width*step-(east-west))>1e-5||Math.abs(height*step-(north-south))>1e-5) throw new IOException("Invalid environment extent"); values=regional==null?new float[width*height*5]:null; for(int i=0;values!=null&&i<values.length;i++){float v=in.readFloat(); if(!Float.isFinite(v)||v<0||v>1) throw new IOException("Invalid environment value"); values[i]=v;} if(in.read()!=-1) throw new IOException("Trailing environment data"); }
        } catch(Exception e){throw new IllegalStateException("Cannot load saved geographic environment "+id,e);} }
    /**
     * Lowercase hex of the SHA-256 digest, the form the ids and payload_sha256 are compared in.
     */
    private static String hash(byte[] bytes) throws Exception{return java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes));}
    /**
     * Object keys are sorted at every depth, while array order is kept as is.
     */
    private static com.google.gson.JsonElement sorted(com.google.gson.JsonElement value){if(value.isJsonObject()){com.google.gson.JsonObject o=new com.google.gson.JsonObject(); value.getAsJsonObject().keySet().stream().sorted().forEach(k->o.add(k,sorted(value.getAsJsonObject().get(k)))); return o;} if(value.isJsonArray()){com.google.gson.JsonArray a=new com.google.gson.JsonArray(); value.getAsJsonArray().forEach(v->a.add(sorted(v))); return a;} return value;}
    /**
     * Builds the instance with the system-property settings on first use, and each later call for
     * that id returns the same one.
     */
    public static GeographicEnvironment require(String id){return DATA.computeIfAbsent(id,GeographicEnvironment::new);}
    /** Validates the preserved environment and climate data this environment reads during sampling. */
    public void validateDependencies() {validateDependencies(new java.util.HashSet<>(), new java.util.HashSet<>());}

    /**
     * Depth-first walk over the preserved and climate dependencies: {@code active} detects cycles,
     * {@code visited} skips dependencies that are shared by several environments.
     */
    void validateDependencies(Set<Object> visited, Set<Object> active) {
        if (visited.contains(this)) return;
        if (!active.add(this)) throw new IllegalStateException("Cyclic saved geographic environment metadata dependencies");
        try {
            // Caps the combined size of both sets at 32, which bounds deep dependency chains.
            if (visited.size() + active.size() > 32) throw new IllegalStateException("Saved geographic metadata dependency limit exceeded");
            if (preservedId != null) require(preservedId).validateDependencies(visited, active);
            if (climateId != null) GeographicMonthlyClimate.require(climateId).validateDependencies(visited, active);
            // Marked visited only after all its dependencies pass, so a failure leaves it to be
            // checked again.
            visited.add(this);
        } finally { active.remove(this); }
    }
    public Fields sample(double latitude, double longitude) {
        if (global) {latitude=GeographicBlending.latitude(latitude); longitude=GeographicBlending.longitude(longitude);}
        // For global grids the bounds check applies to the coordinates after GeographicBlending
        // adjusts them.
        if (!Double.isFinite(latitude) || !Double.isFinite(longitude) || latitude < south || latitude > north || longitude < west || longitude > east) throw new IllegalArgumentException("Outside geographic environment");
        // Local and global grids are offset by half a step. Rows are always clamped;
        // columns are clamped for local grids and wrap across the antimeridian for global ones.
        double fx=(longitude-west-step*0.5)/step,
               fz=Math.max(0,Math.min(height-1,(north-latitude-step*0.5)/step));
        if (!global) fx=Math.max(0,Math.min(width-1,fx));
        // Values sit at cell centres, hence the half step. With west 0 and step 1, longitude 2.0
        // gives fx 1.5, so x0 is 1, x1 is 2 and dx is 0.5.
        int x0=(int)Math.floor(fx), z0=(int)Math.floor(fz), x1=x0+1; double dx=fx-x0, dz=fz-z0;
        // In global grids fx -0.5 gives x0 -1, which wraps to width-1, pairing the last column
        // with column 0. Local grids clamp x1 at the edge, giving a flat extrapolation there.
        if(global){x0=Math.floorMod(x0,width); x1=Math.floorMod(x1,width);} else x1=Math.min(width-1,x1);
        // The second row is clamped too, so on the last row dz is 0 and both rows are the same.
        RegionalRaster.Quad quad=regional==null?null:regional.quad(x0,z0,x1,Math.min(height-1,z0+1)); double[] out=new double[5];
        // Each field is interpolated along x on both rows, then along z between them.
        for(int f=0;f<5;f++){float av=quad==null?value(x0,z0,f):quad.aFloat(f),bv=quad==null?value(x1,z0,f):quad.bFloat(f),cv=quad==null?value(x0,Math.min(height-1,z0+1),f):quad.cFloat(f),dv=quad==null?value(x1,Math.min(height-1,z0+1),f):quad.dFloat(f); double a=av*(1-dx)+bv*dx,b=cv*(1-dx)+dv*dx; out[f]=a*(1-dz)+b*dz;}
        Fields value=new Fields(out[0],out[1],out[2],out[3],out[4]);
        // Near Hawaii, blend in the July cover fields of the monthly climate by the Hawaii weight.
        if(climateId!=null&&GeographicBlending.hawaii(latitude, longitude)>0){GeographicMonthlyClimate.Fields c=GeographicMonthlyClimate.require(climateId).sample(latitude,longitude,7);double w=GeographicBlending.hawaii(latitude, longitude);value=mix(value,new Fields(c.forest(),c.boreal(),c.tundra(),Math.max(c.desert(),c.steppe()),Math.max(c.bare(),c.snowIce())),w);}
        // Applied after the climate blend, so within its area the preserved environment's own
        // sample takes priority by weight w.
        if(preservedId!=null){double w=GeographicBlending.inside(latitude,longitude,-33,28,51,78,1); if(w>0) value=mix(value,require(preservedId).sample(latitude,longitude),w);} return value;
    }
    public boolean global() {
        return global;
    }
    /**
     * Linear blend per field, e.g. forest 0.8 and 0.4 with w 0.25 gives 0.7. A w of 1 returns b's
     * values.
     */
    private static Fields mix(Fields a,Fields b,double w){return new Fields(a.forest()*(1-w)+b.forest()*w,a.boreal()*(1-w)+b.boreal()*w,a.tundra()*(1-w)+b.tundra()*w,a.arid()*(1-w)+b.arid()*w,a.rock()*(1-w)+b.rock()*w);}
    /**
     * Only valid when values was loaded, that is when no regional raster is used.
     */
    private float value(int x,int z,int f){return values[(z*width+x)*5+f];}

}

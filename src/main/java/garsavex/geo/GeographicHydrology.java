/*
 * Loads saved freshwater grids, checks them against SHA-256 digests, caches decoded 128x128 tiles
 * and answers per-column samples. The constructor reads metadata.json, confirms that the id equals
 * a hash of the remaining metadata, checks the format fields, and builds a manifest of tile
 * (format 2) or pack (formats 3 and 4) files. sample calls tile, which either returns a cached
 * tile or runs load once per key. load goes through the transport, a pack slot or a direct .hgt
 * file, then decode inflates the bytes and checks the CRC. require keeps one instance per id and
 * scale.
 */
package garsavex.geo;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import garsavex.config.GarsaVexConfig;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.InflaterInputStream;

/** Saved freshwater data: verified tiles or packs, cached and sampled per block column. */ public final class GeographicHydrology {
    /**
     * distance, head and the other decoded values are raw quarter-block units divided by four;
     * EMPTY has feature 0, so both predicates are false for it.
     */
    public record Sample(int feature, double distance, int kind, int depth, double head) {
        public boolean water() { return feature != 0 && distance > 0.0; }
        public boolean influenced() { return feature != 0 && distance > -32.0; }
    }
    public record Stats(int residentTiles, int inFlight, long loads, long decodedBytes, int residentPacks, long packedBytes, long packLoads) {}

    private record Tile(byte[] raw) {}
    private record Pack(byte[] bytes, int[] offsets, int[] lengths) {}
    /**
     * Returned for empty tiles and for cells whose feature is 0.
     */
    private static final Sample EMPTY = new Sample(0, -8191.0, 0, 0, 0.0);
    /**
     * Keyed by "id/scale", so each identity and scale pair shares one instance and its caches.
     */
    private static final ConcurrentHashMap<String, GeographicHydrology> DATA = new ConcurrentHashMap<>();

    private final GeoTileLoader.Input input;
    private final int scale, limit, format;
    private final Map<String, String> manifest;
    private final HydrologyTransport transport;
    /**
     * Access-ordered, so the first key in iteration is the least recently used; tile() evicts from
     * the front until the size is at most limit.
     */
    private final LinkedHashMap<Long, Tile> loaded = new LinkedHashMap<>(32, .75F, true);
    /**
     * One future per key being loaded, so concurrent callers for the same tile wait instead of
     * loading it twice; guarded by this.
     */
    private final Map<Long, CompletableFuture<Tile>> pending = new HashMap<>();
    /**
     * Pack cache, capped at two entries by pack().
     */
    private final LinkedHashMap<Long, Pack> packs = new LinkedHashMap<>(4, .75F, true);
    private final Map<Long, CompletableFuture<Pack>> pendingPacks = new HashMap<>();
    private long loads;
    private long packLoads;

    private GeographicHydrology(GeoTileLoader.Input in,String id,int scale,int limit,boolean pilot){ this(in,id,scale,limit,pilot,false); }
    /**
     * Any failure, including a missing metadata field, surfaces as IllegalStateException naming
     * the id.
     */
    private GeographicHydrology(GeoTileLoader.Input in,String id,int scale,int limit,boolean pilot,boolean production){
        if(limit<1||limit>128) throw new IllegalArgumentException("Freshwater cache limit must be 1..128");
        this.input=in;this.scale=scale;this.limit=limit;
        try {
            try(InputStream s=in.open("metadata.json")){
                if(s==null) throw new IOException("Missing saved hydrology metadata");
                JsonObject o=JsonParser.parseReader(new InputStreamReader(s,StandardCharsets.UTF_8)).getAsJsonObject();
                // The identity field is removed before hashing, so the hash covers only the other
                // fields, re-serialised with sorted keys and no HTML escaping.
                JsonElement declaredIdentity=o.remove("source_fields_id");
                if(!declaredIdentity.getAsString().equals(id)||
                   !hash(new GsonBuilder().disableHtmlEscaping().create().toJson(sorted(o)).getBytes(StandardCharsets.UTF_8)).equals(id)) throw new IOException("Hydrology metadata identity mismatch");
                format=o.get("format_version").getAsInt();
                // Pilot-only data is accepted only when pilot is true; formats 3 and 4 also need
                // 8-tile packs.
                if((format!=2&&format!=3&&format!=4)||o.get("scale").getAsInt()!=scale||
                   o.get("tile_size").getAsInt()!=128||o.get("pixel_blocks").getAsInt()!=1||
                   o.get("earth_radius").getAsDouble()!=6_371_000D||o.get("origin_latitude").getAsDouble()!=0||o.get("origin_longitude").getAsDouble()!=0||
                   (!pilot&&o.get("pilot_only").getAsBoolean())||o.get("world_seed_used").getAsBoolean()||o.get("geographic_land_mask_modified").getAsBoolean()||
                   (format>=3&&o.get("pack_size_tiles").getAsInt()!=8)||
                   (format==4&&(o.get("tile_format_version").getAsInt()!=3||o.get("runtime_influence_limit_blocks").getAsInt()!=32||o.get("positive_distance_saturation_blocks").getAsDouble()!=31.75)))
                    throw new IOException("Invalid saved hydrology format/scale");
                Map<String,String> m=new HashMap<>();
                o.getAsJsonObject(format==2?"tiles":"packs").entrySet().forEach(e->m.put(e.getKey(),e.getValue().getAsString()));
                String expected=format==2?"hgt":"hgp";
                // Names look like "-3_7.hgt" or "-3_7.hgp", and digests must be 64 lowercase hex
                // characters.
                for(Map.Entry<String,String>e:m.entrySet()) if(!e.getKey().matches("-?[0-9]+_-?[0-9]+\\."+expected)||!e.getValue().matches("[a-f0-9]{64}")) throw new IOException("Invalid hydrology manifest");
                manifest=Map.copyOf(m);
                String transportSha=HydrologyTransportCatalog.MANIFESTS.get(id);
                // A transport is built only when the catalog lists the id, the system property is
                // unset, and the instance is production or transport.json exists.
                transport=transportSha==null||Boolean.getBoolean("garsavex.originalGeographicTransport")||!(production||hasTransport(in))?null:new HydrologyTransport(in,id,manifest,transportSha,false);
            }
        } catch(Exception e){ throw new IllegalStateException("Cannot initialize saved hydrology "+id,e); }
    }

    public static GeographicHydrology open(Path root,String id,int scale,int limit,boolean pilot){
        return new GeographicHydrology(n->Files.newInputStream(root.resolve(n)),id,scale,limit,pilot);
    }
    /**
     * Only scales 543, 326 and 217 pass. If garsavex.hydrologyRoot is set, data is read from
     * root/scale with the pilot flag from a property; otherwise it comes from classpath resources
     * in production mode. Both use a cache limit of 32.
     */
    public static GeographicHydrology require(String id,double scale){
        if(id==null||!id.matches("[a-f0-9]{64}")||!Set.of(543D,326D,217D).contains(scale)) throw new IllegalArgumentException("Invalid saved freshwater identity/scale");
        return DATA.computeIfAbsent(id+"/"+(int)scale,k->{String r=System.getProperty("garsavex.hydrologyRoot");return r!=null?open(Path.of(r,Integer.toString((int)scale)),id,(int)scale,32,Boolean.getBoolean("garsavex.hydrologyPilot")):new GeographicHydrology(n->GeographicHydrology.class.getResourceAsStream("/garsavex/hydrology/"+id+"/"+n),id,(int)scale,32,false,true);});
    }
    public synchronized Stats stats(){return new Stats(loaded.size(),pending.size()+pendingPacks.size(),loads,loaded.values().stream().mapToLong(t->t.raw.length).sum(),packs.size(),packs.values().stream().mapToLong(p->p.bytes.length).sum(),packLoads);}

    private Tile tile(int tx,int tz){
        // tx fills the high 32 bits and tz the low 32, e.g. tx=-1, tz=2 gives 0xFFFFFFFF00000002;
        // the mask keeps a negative tz from setting the high bits.
        long key=((long)tx<<32)^(tz&0xffffffffL); CompletableFuture<Tile> f;boolean owner;
        // Under the lock, a caller gets a cached tile, joins an existing future, or registers a
        // new one and becomes its owner.
        synchronized(this){Tile t=loaded.get(key);if(t!=null)return t;f=pending.get(key);owner=f==null;if(owner){f=new CompletableFuture<>();pending.put(key,f);}}
        // The owner loads outside the lock so other keys can load meanwhile; a failure removes the
        // pending entry, so the next call retries rather than reusing the error.
        if(owner){try{Tile t=load(tx,tz);synchronized(this){loaded.put(key,t);while(loaded.size()>limit)loaded.remove(loaded.keySet().iterator().next());loads++;pending.remove(key);}f.complete(t);}catch(Throwable e){synchronized(this){pending.remove(key);}f.completeExceptionally(e);}}
        // Owner and waiters alike wait at most 60 seconds, and any failure becomes an
        // IllegalStateException.
        try{return f.get(60,TimeUnit.SECONDS);}catch(Exception e){throw new IllegalStateException("Hydrology tile failed/deadline "+tx+","+tz,e);}
    }

    private Tile load(int tx,int tz)throws Exception{
        if(transport!=null)return new Tile(transport.tile(tx,tz));
        // Pack coordinates come from floor division by 8, and slots are row-major. For example,
        // tx=-1, tz=9 gives pack (-1,1) and slot 1*8+7=15. An empty slot yields an empty tile.
        if(format>=3){Pack p=pack(Math.floorDiv(tx,8),Math.floorDiv(tz,8));int s=Math.floorMod(tz,8)*8+Math.floorMod(tx,8);if(p.lengths[s]==0)return new Tile(new byte[0]);return decode(Arrays.copyOfRange(p.bytes,p.offsets[s],p.offsets[s]+p.lengths[s]),tx,tz);}
        // A tile missing from the manifest counts as empty, not as an error.
        String n=tx+"_"+tz+".hgt";String exp=manifest.get(n);if(exp==null)return new Tile(new byte[0]);
        // Reading one byte past the limit lets an oversized file be detected without reading it
        // whole.
        try(InputStream in=input.open(n)){if(in==null)throw new IOException("Missing hydrology tile "+n);byte[]packed=in.readNBytes(180001);if(packed.length>180000||!hash(packed).equals(exp))throw new IOException("Hydrology tile SHA/size mismatch");return decode(packed,tx,tz);}
    }
    /**
     * The inflated length is 128*128 cells times the stride: 8 bytes gives 131072 (format 4), 10
     * gives 163840. Reading want+1 bytes and requiring read() to return -1 rejects extra output
     * before the CRC check.
     */
    private Tile decode(byte[] packed,int tx,int tz)throws Exception{try(DataInputStream h=new DataInputStream(new ByteArrayInputStream(packed))){int want=format==4?131072:163840;if(h.readInt()!=(format==4?1447577395:1447577394)||h.readInt()!=tx||h.readInt()!=tz||h.readInt()!=128||h.readInt()!=128||h.readInt()!=want)throw new IOException("Hydrology tile header mismatch");long crc=Integer.toUnsignedLong(h.readInt());try(InflaterInputStream z=new InflaterInputStream(h)){byte[] raw=z.readNBytes(want+1);CRC32 c=new CRC32();c.update(raw);if(raw.length!=want||z.read()!=-1||c.getValue()!=crc)throw new IOException("Hydrology tile CRC/length mismatch");return new Tile(raw);}}}

    /**
     * Same single-loader pattern as tile(), but failures surface as IOException, which tile()
     * wraps again.
     */
    private Pack pack(int gx,int gz)throws Exception{long key=((long)gx<<32)^(gz&0xffffffffL);CompletableFuture<Pack> f;boolean owner;synchronized(this){Pack p=packs.get(key);if(p!=null)return p;f=pendingPacks.get(key);owner=f==null;if(owner){f=new CompletableFuture<>();pendingPacks.put(key,f);}}
        if(owner){try{Pack p=loadPack(gx,gz);synchronized(this){packs.put(key,p);while(packs.size()>2)packs.remove(packs.keySet().iterator().next());packLoads++;pendingPacks.remove(key);}f.complete(p);}catch(Throwable e){synchronized(this){pendingPacks.remove(key);}f.completeExceptionally(e);}}
        try{return f.get(60,TimeUnit.SECONDS);}catch(Exception e){throw new IOException("Hydrology container failed/deadline "+gx+","+gz,e);}}
    /**
     * After a 20-byte header, which includes the file length, come 64 (offset, length) pairs
     * ending at byte 532. Non-empty slots must follow one another in slot order from 532, each 28
     * to 180000 bytes, and must end exactly at the file end. Empty slots need offset 0.
     */
    private Pack loadPack(int gx,int gz)throws Exception{String n=gx+"_"+gz+".hgp";String exp=manifest.get(n);if(exp==null)return new Pack(new byte[0],new int[64],new int[64]);try(InputStream in=input.open(n)){if(in==null)throw new IOException("Missing hydrology container "+n);byte[] b=in.readNBytes(11_520_533);if(b.length>11_520_532||!hash(b).equals(exp))throw new IOException("Hydrology container SHA/size mismatch");try(DataInputStream h=new DataInputStream(new ByteArrayInputStream(b))){if(h.readInt()!=1_447_579_697||h.readInt()!=gx||h.readInt()!=gz||h.readInt()!=64||h.readInt()!=b.length)throw new IOException("Hydrology container header mismatch");int[] off=new int[64],len=new int[64];int end=20+64*8;for(int i=0;i<64;i++){off[i]=h.readInt();len[i]=h.readInt();if(len[i]==0){if(off[i]!=0)throw new IOException("Invalid empty hydrology slot");continue;}if(len[i]<28||len[i]>180_000||off[i]!=end||off[i]+len[i]>b.length)throw new IOException("Invalid hydrology slot extent");end+=len[i];}if(end!=b.length)throw new IOException("Hydrology container trailing data");return new Pack(b,off,len);}}}
    /**
     * Big-endian signed 16-bit value.
     */
    private static int shortAt(byte[] d,int i){return (short)((Byte.toUnsignedInt(d[i])<<8)|Byte.toUnsignedInt(d[i+1]));}
    /**
     * Big-endian 32-bit value; the top byte is left unmasked so its sign carries into the result.
     */
    private static int featureAt(byte[] d,int i){return (d[i]<<24)|(Byte.toUnsignedInt(d[i+1])<<16)|(Byte.toUnsignedInt(d[i+2])<<8)|Byte.toUnsignedInt(d[i+3]);}
    /**
     * Example: x=-1, z=130 is tile (-1,1), local column 127 and row 2, offset (2*128+127)*8=3064
     * in format 4. There, distance is a signed byte, kind is the low 2 bits of byte 5 and depth
     * the next 4; older formats use a short and unsigned bytes.
     */
    public Sample sample(int x,int z){Tile t=tile(Math.floorDiv(x,128),Math.floorDiv(z,128));if(t.raw.length==0)return EMPTY;int stride=format==4?8:10,i=(Math.floorMod(z,128)*128+Math.floorMod(x,128))*stride;byte[]d=t.raw;int feature=featureAt(d,i);if(feature==0)return EMPTY;if(format==4)return new Sample(feature,d[i+4]/4D,d[i+5]&3,(d[i+5]>>>2)&15,shortAt(d,i+6)/4D);return new Sample(feature,shortAt(d,i+4)/4D,Byte.toUnsignedInt(d[i+6]),Byte.toUnsignedInt(d[i+7]),shortAt(d,i+8)/4D);}
    /** Samples the source column for the world column, then applies the river width policy. */
    public Sample sample(GarsaVexConfig c,int x,int z){int sx=c.wrapPolicy()==0?x:EarthGeoData.require(c).sourceX(x);return RiverWidthPolicy.apply(c,x,z,sample(sx,z));}
    /** True when at least four river cells of the same feature lie in the aligned 4x4 block around a near-bank river sample. */
    public boolean riverCrossesBankQuart(int x,int z,Sample here){
        // Only river samples (kind 1) on dry ground within 2 blocks of the bank are checked.
        if(here.feature()<=0||here.kind()!=1||here.water()||here.distance()<-2)return false;
        // &~3 aligns to a 4x4 block inside the tile, e.g. local 6 becomes 4; since 128 is
        // divisible by 4 the block never crosses a tile edge. Raw cells are read, so wrap and
        // width policy are not applied.
        int sx=Math.floorMod(x,128)&~3,sz=Math.floorMod(z,128)&~3;byte[]d=tile(Math.floorDiv(x,128),Math.floorDiv(z,128)).raw;
        if(d.length==0)return false;int stride=format==4?8:10,wet=0;
        for(int zz=sz;zz<sz+4;zz++)for(int xx=sx;xx<sx+4;xx++){int i=(zz*128+xx)*stride;
            // The wet test mirrors water() plus kind 1, and the scan stops at the fourth match.
            boolean w=format==4?d[i+4]>0&&(d[i+5]&3)==1:shortAt(d,i+4)>0&&Byte.toUnsignedInt(d[i+6])==1;if(w&&featureAt(d,i)==here.feature()&&++wet==4)return true;}return false;}
    public boolean riverCrossesBankQuart(GarsaVexConfig c,int x,int z,Sample here){
        // Older hydrology versions keep the raw-tile check.
        if(c.hydrologyVersion()<2)return riverCrossesBankQuart(x,z,here);
        if(here.feature()<=0||here.kind()!=1||here.water()||here.distance()<-2)return false;
        // Aligns on world coordinates and samples each cell through sample(c,...), so source
        // wrapping and the river width policy apply to all 16 cells.
        int sx=x&~3,sz=z&~3;int wet=0;
        for(int zz=sz;zz<sz+4;zz++)for(int xx=sx;xx<sx+4;xx++){Sample s=sample(c,xx,zz);
            if(s.feature()==here.feature()&&s.water()&&++wet==4)return true;}
        return false;
    }
    /**
     * Both a null stream and a missing-file exception mean no transport.
     */
    private static boolean hasTransport(GeoTileLoader.Input input)throws IOException{try(InputStream in=input.open("transport.json")){return in!=null;}catch(NoSuchFileException|FileNotFoundException e){return false;}}
    /**
     * Lowercase hex SHA-256, the same form the manifest uses.
     */
    private static String hash(byte[] b)throws Exception{return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(b));}
    /**
     * Rebuilds objects with keys in sorted order at every depth, keeps arrays in order, and
     * returns primitives unchanged, so the identity hash does not depend on key order in the file.
     */
    private static JsonElement sorted(JsonElement v){if(v.isJsonObject()){JsonObject o=new JsonObject();v.getAsJsonObject().keySet().stream().sorted().forEach(k->o.add(k,sorted(v.getAsJsonObject().get(k))));return o;}if(v.isJsonArray()){JsonArray a=new JsonArray();v.getAsJsonArray().forEach(e->a.add(sorted(e)));return a;}return v;}
}

/*
 * Loads a gridded monthly climate raster named by a 64-hex SHA-256 identity and answers point
 * queries against it. Construction reads metadata, checks that the hash of its canonical JSON
 * equals the identity, then either decodes a hash-checked deflated payload into a short array or
 * borrows a registered RegionalRaster. Instances are built once per identity and shared through a
 * concurrent cache. Sampling bilinearly interpolates four neighbouring cells, derives annual and
 * seasonal figures, then blends in optional Hawaii and preserved climates, which are looked up
 * through the same cache.
 */
package garsavex.geo;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.InflaterInputStream;

import org.slf4j.LoggerFactory;

public final class GeographicMonthlyClimate {
   /**
    * The shorter constructor derives monthlyPrecipitation as an even twelfth of the annual total,
    * so an annual 600 gives 50 per month.
    */
   public record Fields(double temperature,double annualTemperature,double annualPrecipitation,double warmSeasonPrecipitation,double coldSeasonPrecipitation,double forest,double grass,double shrub,double bare,double snowIce,double desert,double steppe,double mediterranean,double boreal,double tundra,double coldestTemperature,double driestMonthPrecipitation,double monthlyPrecipitation){public Fields(double temperature,double annualTemperature,double annualPrecipitation,double warmSeasonPrecipitation,double coldSeasonPrecipitation,double forest,double grass,double shrub,double bare,double snowIce,double desert,double steppe,double mediterranean,double boreal,double tundra,double coldestTemperature,double driestMonthPrecipitation){this(temperature,annualTemperature,annualPrecipitation,warmSeasonPrecipitation,coldSeasonPrecipitation,forest,grass,shrub,bare,snowIce,desert,steppe,mediterranean,boreal,tundra,coldestTemperature,driestMonthPrecipitation,annualPrecipitation/12.0);}}
   /**
    * Shared cache keyed by identity; require fills it and every instance's dependency lookups read
    * from it.
    */
   private static final ConcurrentHashMap<String,GeographicMonthlyClimate> DATA=new ConcurrentHashMap<>();
   /**
    * values stays null when regional is set, and sampling then reads cells through regional quads;
    * otherwise it holds 34 shorts per cell, row-major with row 0 at the north edge.
    */
   private final int width,height;private final double west,south,east,north,step;private final short[]values;private final RegionalRaster regional;private final String resourceBase;private final String preservedId;private final String hawaiiId;private final boolean global;
   /**
    * Regional rasters are only allowed for bundled resources, and only when the
    * garsavex.originalGeographicTransport property is not set.
    */
   private GeographicMonthlyClimate(String id){this(id,System.getProperty("garsavex.monthlyClimateRoot"),System.getProperty("garsavex.monthlyClimateRoot")==null&&!Boolean.getBoolean("garsavex.originalGeographicTransport"));}
   /**
    * With no root directory, bundled resources are searched first under a per-identity subfolder,
    * falling back to the shared base folder when that folder has no metadata.json; resourceBase
    * only matters when root is null.
    */
   GeographicMonthlyClimate(String id,String root,boolean regionalAllowed){long start=System.nanoTime();try{String base="/garsavex/climate-months/";if(root==null){try(InputStream probe=GeographicMonthlyClimate.class.getResourceAsStream(base+id+"/metadata.json")){if(probe!=null)base=base+id+"/";}}resourceBase=base;
   // Metadata is capped at one million bytes; global is set only when region is exactly "global",
   // and both dependency ids are optional.
   JsonObject metadata=JsonParser.parseString(read(root,"metadata.json",1_000_000)).getAsJsonObject();global=metadata.has("region")&&metadata.get("region").getAsString().equals("global");preservedId=metadata.has("preserved_climate_id")?metadata.get("preserved_climate_id").getAsString():null;hawaiiId=metadata.has("hawaii_climate_id")?metadata.get("hawaii_climate_id").getAsString():null;
   // climate_id is removed before hashing, so the identity commits to every other key, including
   // payload_sha256; keys are sorted and HTML escaping is off so the serialised bytes are stable.
   // A missing climate_id fails here and surfaces as IllegalStateException.
   if(!metadata.remove("climate_id").getAsString().equals(id)||!hash(new GsonBuilder().disableHtmlEscaping().create().toJson(sorted(metadata)).getBytes(StandardCharsets.UTF_8)).equals(id))throw new IOException("Monthly climate identity/hash mismatch");
   // Reading one byte past the 60,000,000 cap lets the next check detect an oversize payload
   // without loading it all.
   regional=regionalAllowed?RegionalRaster.registered(id,RegionalRaster.Kind.MONTHLY,metadata.get("payload_sha256").getAsString()):null;byte[]packed=null;if(regional==null)try(InputStream stream=open(root,"europe.vcj")){packed=stream.readNBytes(60_000_001);}
   // The hash covers the compressed bytes as stored, before inflation.
   if(regional==null&&(packed.length>60_000_000||!hash(packed).equals(metadata.get("payload_sha256").getAsString())))throw new IOException("Monthly climate payload identity mismatch");
   // Per cell 34 shorts: 0-11 monthly temperature (/100), 12-23 monthly precipitation, 24-33 class weights (/10000)
   try(DataInputStream in=new DataInputStream(regional==null?new InflaterInputStream(new ByteArrayInputStream(packed)):new ByteArrayInputStream(regional.header()))){if(in.readInt()!=RegionalRaster.Kind.MONTHLY.magic)throw new IOException("Unknown monthly climate format");width=in.readInt();height=in.readInt();int fields=in.readInt();west=in.readDouble();south=in.readDouble();east=in.readDouble();north=in.readDouble();step=in.readDouble();if(width<2||height<2||(long)width*height>3_000_000||fields!=34||!Double.isFinite(step)||step<=0||!Double.isFinite(west)||!Double.isFinite(south)||!Double.isFinite(east)||!Double.isFinite(north)||west<-180||east>180||south<-90||north>90||west>=east||south>=north||Math.abs(width*step-(east-west))>1e-6||Math.abs(height*step-(north-south))>1e-6)throw new IOException("Invalid monthly climate extent");values=regional==null?new short[width*height*34]:null;for(int i=0;values!=null&&i<values.length;i++){short v=in.readShort();int f=i%34;if((f<12&&(v<-9000||v>6500))||(f>=12&&v<0)||(f>=24&&v>10000))throw new IOException("Invalid monthly climate value");values[i]=v;}if(in.read()!=-1)throw new IOException("Trailing monthly climate data");}}catch(Exception error){throw new IllegalStateException("Cannot load saved monthly climate "+id,error);}LoggerFactory.getLogger("garsavex").info("Monthly climate {} loaded in {} ms; {}x{} cells, {} whole-raster decoded bytes, regional={}",id,(System.nanoTime()-start)/1_000_000,width,height,values==null?0L:values.length*2L,regional!=null);}
   /**
    * A missing bundled resource turns the null stream into an IOException naming the file.
    */
   private InputStream open(String root,String name)throws IOException{InputStream in=root==null?GeographicMonthlyClimate.class.getResourceAsStream(resourceBase+name):Files.newInputStream(Path.of(root,name));if(in==null)throw new IOException("Missing offline monthly climate: "+name);return in;}
   /**
    * Reading limit+1 bytes is what distinguishes a file of exactly limit bytes from an oversize
    * one.
    */
   private String read(String root,String name,int limit)throws IOException{try(InputStream in=open(root,name)){byte[]bytes=in.readNBytes(limit+1);if(bytes.length>limit)throw new IOException("Oversize climate metadata");return new String(bytes,StandardCharsets.UTF_8);}}
   /**
    * Cached identities return before format checks; a malformed id throws
    * IllegalArgumentException, and a failed construction throws IllegalStateException and leaves
    * nothing cached.
    */
   public static GeographicMonthlyClimate require(String id){GeographicMonthlyClimate cached=id==null?null:DATA.get(id);if(cached!=null)return cached;if(id==null||!id.matches("[a-f0-9]{64}"))throw new IllegalArgumentException("Invalid climate identity");return DATA.computeIfAbsent(id,GeographicMonthlyClimate::new);}
   public void validateDependencies(){validateDependencies(new HashSet<>(),new HashSet<>());}
   /**
    * Depth-first walk: active holds the current chain, so meeting an active node means a cycle,
    * while visited skips nodes already proven. More than 32 nodes across both sets aborts. Each
    * dependency is loaded through require, so the walk also forces loading.
    */
   void validateDependencies(Set<Object>visited,Set<Object>active){if(visited.contains(this))return;if(!active.add(this))throw new IllegalStateException("Cyclic saved monthly climate metadata dependencies");try{if(visited.size()+active.size()>32)throw new IllegalStateException("Saved geographic metadata dependency limit exceeded");if(preservedId!=null)require(preservedId).validateDependencies(visited,active);if(hawaiiId!=null)require(hawaiiId).validateDependencies(visited,active);visited.add(this);}finally{active.remove(this);}}
   /**
    * Cell values sit at cell centres, hence the half-step shift: with west -10, step 0.5 and lon
    * -9, x is 1.5, giving ix 1, nx 2 and fx 0.5. Global rasters wrap columns, so x of -0.25 uses
    * ix width-1 and nx 0 with fx 0.75; regional rasters clamp x and z, so points near an edge take
    * the edge cells' values.
    */
   public Fields sample(double lat,double lon,int month){if(global){lat=GeographicBlending.latitude(lat);lon=GeographicBlending.longitude(lon);}if(month<1||month>12||!Double.isFinite(lat)||!Double.isFinite(lon)||lat<south||lat>north||lon<west||lon>east)throw new IllegalArgumentException("Outside monthly climate coverage/month");double x=(lon-west)/step-0.5,z=Math.max(0.0,Math.min(height-1,(north-lat)/step-0.5));if(!global)x=Math.max(0.0,Math.min(width-1,x));int ix=(int)Math.floor(x),iz=(int)z,nx=ix+1,nz=Math.min(height-1,iz+1);double fx=x-ix,fz=z-iz;if(global){ix=Math.floorMod(ix,width);nx=Math.floorMod(nx,width);}else nx=Math.min(width-1,nx);
   // Divisors restore units: temperatures by 100, precipitation unscaled, class weights by 10,000.
   // The warmest month is the first maximum; the warm season is it and its neighbours, and the
   // cold season is the three months opposite, so a warmest index 6 sums indices 5 to 7 against
   // 11, 0 and 1. Hawaii is blended first and the preserved climate over that result, so the
   // latter wins where both weights are positive. Each dependency is sampled at the same point and
   // throws if that point lies outside its coverage.
   int a=(iz*width+ix)*34,b=(iz*width+nx)*34,c=(nz*width+ix)*34,d=(nz*width+nx)*34;RegionalRaster.Quad quad=regional==null?null:regional.quad(ix,iz,nx,nz);double[]v=new double[34];double mean=0,precip=0;int warmest=0;for(int f=0;f<34;f++){short av=quad==null?values[a+f]:quad.aShort(f),bv=quad==null?values[b+f]:quad.bShort(f),cv=quad==null?values[c+f]:quad.cShort(f),dv=quad==null?values[d+f]:quad.dShort(f);v[f]=((av*(1-fx)+bv*fx)*(1-fz)+(cv*(1-fx)+dv*fx)*fz)/(f<12?100.:f<24?1.:10_000.);if(f<12){mean+=v[f]/12;if(v[f]>v[warmest])warmest=f;}else if(f<24)precip+=v[f];}double summer=0,winter=0;for(int k=-1;k<=1;k++){summer+=v[12+Math.floorMod(warmest+k,12)];winter+=v[12+Math.floorMod(warmest+k+6,12)];}double coldest=Double.POSITIVE_INFINITY,driest=Double.POSITIVE_INFINITY;for(int k=0;k<12;k++){coldest=Math.min(coldest,v[k]);driest=Math.min(driest,v[12+k]);}Fields value=new Fields(v[month-1],mean,precip,summer,winter,v[24],v[25],v[26],v[27],v[28],v[29],v[30],v[31],v[32],v[33],coldest,driest,v[11+month]);if(hawaiiId!=null){double w=GeographicBlending.inside(lat,lon,-161,18,-153.5,22.5,0.4);if(w>0)value=mix(value,require(hawaiiId).sample(lat,lon,month),w);}if(preservedId!=null){double w=GeographicBlending.inside(lat,lon,-33,28,51,78,1);if(w>0)value=mix(value,require(preservedId).sample(lat,lon,month),w);}return value;}
   /**
    * monthlyPrecipitation is interpolated like the other fields rather than recomputed from the
    * blended annual total.
    */
   private static Fields mix(Fields a,Fields b,double w){return new Fields(lerp(a.temperature(),b.temperature(),w),lerp(a.annualTemperature(),b.annualTemperature(),w),lerp(a.annualPrecipitation(),b.annualPrecipitation(),w),lerp(a.warmSeasonPrecipitation(),b.warmSeasonPrecipitation(),w),lerp(a.coldSeasonPrecipitation(),b.coldSeasonPrecipitation(),w),lerp(a.forest(),b.forest(),w),lerp(a.grass(),b.grass(),w),lerp(a.shrub(),b.shrub(),w),lerp(a.bare(),b.bare(),w),lerp(a.snowIce(),b.snowIce(),w),lerp(a.desert(),b.desert(),w),lerp(a.steppe(),b.steppe(),w),lerp(a.mediterranean(),b.mediterranean(),w),lerp(a.boreal(),b.boreal(),w),lerp(a.tundra(),b.tundra(),w),lerp(a.coldestTemperature(),b.coldestTemperature(),w),lerp(a.driestMonthPrecipitation(),b.driestMonthPrecipitation(),w),lerp(a.monthlyPrecipitation(),b.monthlyPrecipitation(),w));}
   /**
    * A weight of 0 returns a, 1 returns b; a 10, b 20, w 0.25 gives 12.5.
    */
   private static double lerp(double a,double b,double w){return a*(1-w)+b*w;}
   /**
    * Lowercase hex, so a digest has the 64-character form that require accepts.
    */
   private static String hash(byte[]bytes)throws Exception{return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));}
   /**
    * Object keys are sorted at every depth while arrays keep their order, making the hash
    * independent of key order in the file.
    */
   private static JsonElement sorted(JsonElement v){if(v.isJsonObject()){JsonObject out=new JsonObject();v.getAsJsonObject().keySet().stream().sorted().forEach(k->out.add(k,sorted(v.getAsJsonObject().get(k))));return out;}if(v.isJsonArray()){JsonArray out=new JsonArray();v.getAsJsonArray().forEach(e->out.add(sorted(e)));return out;}return v;}
}

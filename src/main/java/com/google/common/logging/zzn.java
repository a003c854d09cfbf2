package com.google.common.logging;

import com.google.android.libraries.maps.kn.zzat;
import com.google.android.libraries.maps.kn.zzaw;
import com.google.android.libraries.maps.kn.zzay;
import com.google.android.libraries.maps.kn.zzch;
import com.google.android.libraries.maps.kn.zzcp;

public final class zzn {

  public static final class zza extends zzat<zzn.zza, zzn.zza.zzb> implements zzch {
    private static volatile zzcp<zzn.zza> zzn_2;
    public static final zzn.zza zzm = new zzn.zza();
    public int zza_6;
    public int zzd;
    public int zzf;
    public int zzg;
    public int zzh;
    public int zzj;
    public boolean zzk;
    public int zzl;
    public int zzb = 1;
    public String zzc_3 = "";
    public String zze = "";
    public String zzi = "";

    static {
      zzat.zza(zzn.zza.class, zzm);
    }

    private zza() {}

    @Override
    protected final Object dynamicMethod(zzat.zzg method, Object arg0, Object arg1) {
      switch (method.ordinal()) {
        case 0:
          return (byte) 1;
        case 1:
          return null;
        case 2: {
          Object[] objects = {"", "", "", "", zzn.zza.zzc.zza(), "", "", "", "", "",
              "", zza_2.zza(), "", "",
              com.google.android.libraries.maps.ji.zza.zza_2.zza_3.zza()};
          return zza(zzm, "", objects);
        }
        case 3:
          return new zzn.zza();
        case 4:
          return new zzn.zza.zzb();
        case 5:
          return zzm;
        case 6: {
          zzcp parser = zzn.zza.zzn_2;
          if (parser == null) {
            synchronized (zzn.zza.class) {
              parser = zzn.zza.zzn_2;
              if (parser == null) {
                parser = new zzat.zza<>(zzm);
                zzn.zza.zzn_2 = parser;
              }
            }
          }
          return parser;
        }
        default:
          throw new UnsupportedOperationException();
      }
    }

    public static final class zzb extends zzat.zzb<zzn.zza, zzn.zza.zzb> implements zzch {
      zzb() {
        super(zzn.zza.zzm);
      }

      public final zzn.zza.zzb zza(int value) {
        zzi();
        zzn.zza instance = (zzn.zza) this.zzb_3;
        instance.zza_6 |= 1;
        instance.zzb = value;
        return this;
      }

      public final zzn.zza.zzb zza(zzn.zza.zzc value) {
        zzi();
        zzn.zza instance = (zzn.zza) this.zzb_3;
        if (value == null) {
          throw new NullPointerException();
        }
        instance.zza_6 |= 4;
        instance.zzd = value.getNumber();
        return this;
      }

      public final zzn.zza.zzb zza(zza_2 value) {
        zzi();
        zzn.zza instance = (zzn.zza) this.zzb_3;
        if (value == null) {
          throw new NullPointerException();
        }
        instance.zza_6 |= 0x200;
        instance.zzj = value.getNumber();
        return this;
      }
    }

    public enum zza_2 implements zzaw {
      UNKNOWN_DEVICE_TYPE(0),
      PHONE(1),
      TABLET(2),
      WEARABLE(3),
      IPOD_LIKE(4);

      private final int zzf;

      @Override
      public final int getNumber() {
        return zzf;
      }

      public static zza_2 zza(int value) {
        switch (value) {
          case 0: return UNKNOWN_DEVICE_TYPE;
          case 1: return PHONE;
          case 2: return TABLET;
          case 3: return WEARABLE;
          case 4: return IPOD_LIKE;
          default: return null;
        }
      }

      public static zzay zza() {
        return zzo.zza_5;
      }

      zza_2(int zzf) {
        this.zzf = zzf;
      }
    }

    public enum zzc implements zzaw {
      UNKNOWN_RENDERER(0),
      GMM6(1),
      MIRTH(2),
      LITE_MODE(3),
      ROCKET(4),
      HENNA(5),
      PHOENIX(6);

      private final int zzh;

      @Override
      public final int getNumber() {
        return zzh;
      }

      public static zzn.zza.zzc zza(int value) {
        switch (value) {
          case 0: return UNKNOWN_RENDERER;
          case 1: return GMM6;
          case 2: return MIRTH;
          case 3: return LITE_MODE;
          case 4: return ROCKET;
          case 5: return HENNA;
          case 6: return PHOENIX;
          default: return null;
        }
      }

      public static zzay zza() {
        return zzq.zza_5;
      }

      zzc(int zzh) {
        this.zzh = zzh;
      }
    }
  }
}

/*
 * Gathers unrelated static helpers: a completion-listener singleton, a parcel-to-binder-interface
 * reader, StringBuilder shortcuts, an error logger, and two lookups that each take an int code
 * from 1 to 11. The lookups share that numbering, but differ on other input: one throws and the
 * other returns text.
 */
package okhttp3.internal.http2;

import androidx.constraintlayout.core.SolverVariable$Type$EnumUnboxingSharedUtility;

import com.selvitro.motiondetectionultimate.MainActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.dynamic.IObjectWrapper;

public final class ErrorCode$EnumUnboxingLocalUtility implements com.google.android.play.core.tasks.OnCompleteListener {
  public static final ErrorCode$EnumUnboxingLocalUtility INSTANCE = new ErrorCode$EnumUnboxingLocalUtility();

  @Override
  public void onComplete(com.google.android.play.core.tasks.Task task) {
    AdRequest adRequest = MainActivity.mAdRequestInterstitialAd;
  }

  /**
   * Wraps the binder read from the parcel, then recycles the parcel, so the caller must not use it
   * afterwards.
   */
  public static IObjectWrapper m(android.os.Parcel parcel) {
    IObjectWrapper iObjectWrapper = IObjectWrapper.Stub.asInterface(parcel.readStrongBinder());
    parcel.recycle();
    return iObjectWrapper;
  }

  public static java.lang.String m(int i, java.lang.String str, int i2, java.lang.String str2, int i3) {
    // The first argument is only the builder's initial capacity, not text; the other four values
    // are appended in order.
    return new java.lang.StringBuilder(i).append(str).append(i2).append(str2).append(i3).toString();
  }

  public static java.lang.StringBuilder m(int i, java.lang.String str) {
    return new java.lang.StringBuilder(i).append(str);
  }

  /**
   * The caller's builder is changed by this call, and the message is logged at error level.
   */
  public static void m(java.lang.Exception e, java.lang.StringBuilder sb, java.lang.String tag) {
    sb.append(e.toString());
    android.util.Log.e(tag, sb.toString());
  }

  public static void m(java.lang.StringBuilder builder, java.lang.String str, java.lang.String str2, java.lang.String str3, java.lang.String str4) {
    builder.append(str);
    builder.append(str2);
    builder.append(str3);
    builder.append(str4);
  }

  public static int[] _values() {
    // Returns whatever the shared utility yields for 11, the same count of codes the lookups below
    // accept.
    return SolverVariable$Type$EnumUnboxingSharedUtility.values(11);
  }

  /**
   * Codes 1 to 4 give 0 to 3, then the sequence jumps: 5 gives 7 and 11 gives 13. Any other input
   * throws a NullPointerException.
   */
  public static int getHttpCode(int i) {
    if (i != 1) {
      if (i != 2) {
        if (i != 3) {
          if (i != 4) {
            if (i != 5) {
              switch (i) {
                case 6:
                  return 8;
                case 7:
                  return 9;
                case 8:
                  return 10;
                case 9:
                  return 11;
                case 10:
                  return 12;
                case 11:
                  return 13;
                default:
                  throw null;
              }
            }
            return 7;
          }
          return 3;
        }
        return 2;
      }
      return 1;
    }
    return 0;
  }

  public static java.lang.String stringValueOf(int i) {
    if (i == 1) {
      return "NO_ERROR";
    }
    if (i == 2) {
      return "PROTOCOL_ERROR";
    }
    if (i == 3) {
      return "INTERNAL_ERROR";
    }
    if (i == 4) {
      return "FLOW_CONTROL_ERROR";
    }
    if (i == 5) {
      return "REFUSED_STREAM";
    }
    if (i == 6) {
      return "CANCEL";
    }
    if (i == 7) {
      return "COMPRESSION_ERROR";
    }
    if (i == 8) {
      return "CONNECT_ERROR";
    }
    if (i == 9) {
      return "ENHANCE_YOUR_CALM";
    }
    if (i == 10) {
      return "INADEQUATE_SECURITY";
    }
    // Unknown codes return the text "null", not a null reference.
    return i != 11 ? "null" : "HTTP_1_1_REQUIRED";
  }
}

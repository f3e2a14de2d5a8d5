package tv.ixvitro.android.gtv.constant;

/**
 * GTVDeviceApi取得タイプ
 */
public enum ApiType {
  
  // Garagon Web API
  Web,
  // GTVデバイスサイトAPI
  TVSite,
  // GTVデバイスAPI
  GTVDevice,
  }

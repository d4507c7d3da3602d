package com.solsatra.glads;

// The kind of ad whose pages an AdWebViewClient serves.
enum AdUrls {
  fullScreen
}

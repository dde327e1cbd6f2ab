package com.qualcomm.adrenobrowser.service.image;

import java.io.IOException;

/**
 * Thrown when a request to decode an image is unsuccessful. 
 */
public class ImageDecodeException extends IOException {
  /**
   * Decoding failures are IOExceptions, so IO handlers also catch them.
   */
  public ImageDecodeException() {
  }

  public ImageDecodeException(String detailMessage) {
    super(detailMessage);
  }
}

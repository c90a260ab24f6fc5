// Stand-in for the QQ SDK's error answer (com.tencent.tauth.UiError); the stand-in never fails.
package com.tencent.tauth;

public class UiError {
}

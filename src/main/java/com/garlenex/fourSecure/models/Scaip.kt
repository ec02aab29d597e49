package com.garlenex.fourSecure.models

/** The panel's SCAIP reporting settings (SCAIP_GET `data`). */
class Scaip(val scaipNo: String, val defaultPhoneNumber: String, val activate: String, val serverIp: String, val serverPort: String)

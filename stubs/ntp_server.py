#!/usr/bin/env python3
"""Stand-in NTP server (SNTP, RFC 4330): answers each request on UDP port 123 with this machine's clock.
    python3 stubs/ntp_server.py"""
import socket, struct, time

NTP_EPOCH = 2208988800


def timestamp(seconds):
    seconds += NTP_EPOCH
    return struct.pack("!II", int(seconds), int((seconds % 1) * 2 ** 32))


sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
sock.bind(("127.0.0.1", 123))
while True:
    request, client = sock.recvfrom(48)
    received = time.time()
    # Server mode and stratum 1; the client's transmit time comes back as the originate time.
    answer = bytes([0x1C, 1, 0, 0xEC]) + bytes(8) + b"LOCL" + timestamp(received) + request[40:48]
    sock.sendto(answer + timestamp(received) + timestamp(time.time()), client)
    print("ntp server: answered", client, flush=True)

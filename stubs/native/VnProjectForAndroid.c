/*
 * Stand-in for libVnProjectForAndroid, the native overlay engine, which can't be had here. It is a
 * one-node overlay kept in memory: AndroidPonWrapper registers a name and gives it a virtual address
 * (vip) in 198.18.0.0/15, the DNS calls answer A, AAAA and PTR queries for the registered names, and
 * an IPv4 packet sent to a registered vip is delivered back through the capture callback. It exports
 * the functions that VnetClass.Clibrary declares; the build makes it with gcc and the tests find it
 * through jna.library.path.
 */
#include <arpa/inet.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <strings.h>

typedef void (*rreq_callback)(const char *vip, const char *dns);
typedef void (*stop_callback)(void);
typedef void (*ack_callback)(const uint8_t *data, int len, const char *address);
typedef void (*dre_callback)(const char *mes);
typedef void (*capture_callback)(const uint8_t *data, int len);

#define VERSION "1.0"
#define MAX_NODES 64
#define MAX_NAME 256
#define TYPE_A 1
#define TYPE_PTR 12

static struct { char fqdn[MAX_NAME]; uint32_t vip; } nodes[MAX_NODES];
static int node_count;
static char device_ip[64];
static capture_callback capture;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

const char *AndroidGetVersion(void) { return VERSION; }

static void say(const char *what, const char *ip) {
    fprintf(stderr, "VnProjectForAndroid: %s %s\n", what, ip ? ip : "(no address)");
    fflush(stderr);
}

static void set_device_ip(const char *ip) {
    pthread_mutex_lock(&lock);
    snprintf(device_ip, sizeof device_ip, "%s", ip ? ip : "");
    pthread_mutex_unlock(&lock);
}

/* The vip of a name: FNV-1a of the lowercased name, inside 198.18.0.0/15, host part never 0 or 255. */
static uint32_t vip_of(const char *fqdn) {
    uint32_t h = 2166136261u;
    for (const char *p = fqdn; *p; p++) {
        h = (h ^ (uint8_t) (*p | 0x20)) * 16777619u;
    }
    return 0xC6120000u | (h & 0x1FF00u) | (1 + h % 254);
}

static int find_name(const char *fqdn, uint32_t *vip) {
    int found = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < node_count && !found; i++) {
        if (strcasecmp(nodes[i].fqdn, fqdn) == 0) {
            *vip = nodes[i].vip;
            found = 1;
        }
    }
    pthread_mutex_unlock(&lock);
    return found;
}

static int find_vip(uint32_t vip, char *fqdn) {
    int found = 0;
    pthread_mutex_lock(&lock);
    for (int i = 0; i < node_count && !found; i++) {
        if (nodes[i].vip == vip) {
            strcpy(fqdn, nodes[i].fqdn);
            found = 1;
        }
    }
    pthread_mutex_unlock(&lock);
    return found;
}

int AndroidPonWrapper(const char *ip, const char *as_fqdn, const char *fqdn, const char *group,
                      rreq_callback rreq, stop_callback stop) {
    (void) as_fqdn; (void) group; (void) stop;
    if (fqdn == NULL || fqdn[0] == '.' || fqdn[0] == '\0' || strlen(fqdn) >= MAX_NAME) {
        say("refused the registration of an empty name from", ip);
        return -1;
    }
    set_device_ip(ip);
    uint32_t vip;
    if (!find_name(fqdn, &vip)) {
        vip = vip_of(fqdn);
        pthread_mutex_lock(&lock);
        if (node_count < MAX_NODES) {
            snprintf(nodes[node_count].fqdn, MAX_NAME, "%s", fqdn);
            nodes[node_count++].vip = vip;
        }
        pthread_mutex_unlock(&lock);
    }
    struct in_addr addr = { htonl(vip) };
    char text[INET_ADDRSTRLEN];
    inet_ntop(AF_INET, &addr, text, sizeof text);
    say("registered from", ip);
    /* This node answers the overlay's names itself, so its own vip is the DNS it hands out. */
    rreq(text, text);
    return 0;
}

void AndroidEnEndWrapper(stop_callback stop) {
    pthread_mutex_lock(&lock);
    node_count = 0;
    capture = NULL;
    pthread_mutex_unlock(&lock);
    say("ended the session of", device_ip);
    stop();
}

void AndroidRRReqSendWrapper(const char *ip) {
    set_device_ip(ip);
    say("sent a refresh request from", ip);
}

void AndroidEnAdchWrapper(const char *ip) {
    set_device_ip(ip);
    say("moved the registrations to the new address", ip);
}

void AndroidEnTimerWrapper(const char *ip) {
    say("sent a keep-alive from", ip);
}

void AndroidPnicCapMWrapper(capture_callback callback) {
    capture = callback;
}

static uint16_t checksum(const uint8_t *data, int len) {
    uint32_t sum = 0;
    for (int i = 0; i + 1 < len; i += 2) sum += (data[i] << 8) | data[i + 1];
    if (len & 1) sum += data[len - 1] << 8;
    while (sum >> 16) sum = (sum & 0xFFFF) + (sum >> 16);
    return (uint16_t) ~sum;
}

/*
 * Writes into out the IPv4/UDP reply to the DNS query in query: addresses and ports swapped, the
 * question (qname_len bytes of QNAME, then type and class) copied, and one answer when rdata is given.
 * Returns the length of the reply.
 */
static int dns_reply(const uint8_t *query, int qname_len, int id, int port, int type,
                     const uint8_t *rdata, int rdlen, uint8_t *out) {
    const uint8_t *ip = query, *udp = query + (query[0] & 0x0F) * 4, *dns = udp + 8;
    uint8_t *d = out + 28;
    int n = 12 + qname_len + 4;
    memset(out, 0, 28 + 12);
    d[0] = id >> 8; d[1] = id;
    d[2] = 0x80 | (dns[2] & 0x01);            /* a response, recursion desired as asked */
    d[3] = 0x80;                              /* recursion available, no error */
    d[5] = 1;
    d[7] = rdata ? 1 : 0;
    memcpy(d + 12, dns + 12, qname_len + 4);
    if (rdata) {
        uint8_t rr[] = { 0xC0, 0x0C, 0, type, 0, 1, 0, 0, 0, 60, rdlen >> 8, rdlen };
        memcpy(d + n, rr, sizeof rr);
        memcpy(d + n + sizeof rr, rdata, rdlen);
        n += sizeof rr + rdlen;
    }
    memcpy(out + 20, udp + 2, 2);              /* source port: the query's destination port */
    out[22] = port >> 8; out[23] = port;
    out[24] = (8 + n) >> 8; out[25] = 8 + n;
    out[0] = 0x45;
    out[2] = (28 + n) >> 8; out[3] = 28 + n;
    out[6] = 0x40;
    out[8] = 64;
    out[9] = 17;
    memcpy(out + 12, ip + 16, 4);
    memcpy(out + 16, ip + 12, 4);
    uint16_t sum = checksum(out, 20);
    out[10] = sum >> 8; out[11] = sum;
    return 28 + n;
}

int AndroidEnVnicDNSWrapper(ack_callback ack, dre_callback dre, const uint8_t *buf, const char *address,
                            int qname_len, int q_type, int id, int port) {
    (void) q_type;
    uint32_t vip;
    if (!find_name(address, &vip)) {
        char mes[MAX_NAME + 32];
        snprintf(mes, sizeof mes, "No such FQDN: %s", address);
        dre(mes);
        return -1;
    }
    uint8_t rdata[4] = { vip >> 24, vip >> 16, vip >> 8, vip }, out[1500];
    ack(out, dns_reply(buf, qname_len, id, port, TYPE_A, rdata, 4, out), address);
    return 0;
}

void AndroidEnVnicAAAADNSWrapper(ack_callback ack, const uint8_t *buf, const char *address,
                                 int qname_len, int q_type, int id, int port) {
    (void) q_type;
    uint8_t out[1500];
    ack(out, dns_reply(buf, qname_len, id, port, 0, NULL, 0, out), address);
}

void AndroidEnVnicPTRDNSWrapper(ack_callback ack, const uint8_t *buf, const char *address, int qname_len) {
    unsigned a, b, c, d;
    char fqdn[MAX_NAME];
    if (sscanf(address, "%u.%u.%u.%u", &d, &c, &b, &a) != 4
            || !find_vip((a << 24) | (b << 16) | (c << 8) | d, fqdn)) {
        return;
    }
    uint8_t name[MAX_NAME + 2], out[1500];
    int len = 0;
    char *rest;
    for (char *label = strtok_r(fqdn, ".", &rest); label; label = strtok_r(NULL, ".", &rest)) {
        name[len++] = strlen(label);
        memcpy(name + len, label, strlen(label));
        len += strlen(label);
    }
    name[len++] = 0;
    const uint8_t *udp = buf + (buf[0] & 0x0F) * 4, *dns = udp + 8;
    ack(out, dns_reply(buf, qname_len, (dns[0] << 8) | dns[1], (udp[0] << 8) | udp[1], TYPE_PTR,
                       name, len, out), address);
}

void AndroidVnicPacWrapper(const uint8_t *buf, const char *address, int len) {
    struct in_addr dest;
    char fqdn[MAX_NAME];
    if (capture != NULL && inet_pton(AF_INET, address, &dest) == 1 && find_vip(ntohl(dest.s_addr), fqdn)) {
        capture(buf, len);
    }
}

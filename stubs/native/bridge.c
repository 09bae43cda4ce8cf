/* Stand-in, not the vendor's code: the socket helpers of bridge.h. */
#include <stddef.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/un.h>
#include <unistd.h>

#include "bridge.h"

int bridge_read_all(int fd, void *buffer, uint32_t length)
{
	char *p = buffer;
	while (length > 0) {
		ssize_t n = read(fd, p, length);
		if (n <= 0)
			return -1;
		p += n;
		length -= n;
	}
	return 0;
}

int bridge_write_all(int fd, const void *buffer, uint32_t length)
{
	const char *p = buffer;
	while (length > 0) {
		ssize_t n = write(fd, p, length);
		if (n <= 0)
			return -1;
		p += n;
		length -= n;
	}
	return 0;
}

int bridge_address(const char *name, void *address, unsigned *length)
{
	struct sockaddr_un *sun = address;
	size_t n = strlen(name);
	if (n >= sizeof sun->sun_path)
		return -1;
	memset(sun, 0, sizeof *sun);
	sun->sun_family = AF_UNIX;
	memcpy(sun->sun_path, name, n);
	if (name[0] == '@')
		sun->sun_path[0] = '\0';
	*length = offsetof(struct sockaddr_un, sun_path) + n;
	return 0;
}

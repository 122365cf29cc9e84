// Stand-in for the system service's user, department, role, permission and purpose data, read from one seed file.
package stubs.hosts.system;

import cn.bririro.system.api.model.RoleDTO;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.springframework.core.io.ClassPathResource;
import org.springframework.stereotype.Component;
import tools.jackson.databind.json.JsonMapper;

@Component
public class SystemSeed {
    public record Department(long id, String name) {}

    public record Role(long id, String key, String name, long deptId, String status) {
        public RoleDTO dto() {
            RoleDTO dto = new RoleDTO();
            dto.setRoleId(id);
            dto.setRoleKey(key);
            dto.setRoleName(name);
            dto.setOrgScopeId(deptId);
            dto.setStatus(status);
            return dto;
        }
    }

    public record User(long id, String username, String password, long deptId, List<Long> roleIds,
                       Set<String> permissions, Set<String> purposes) {
        public boolean holdsPurpose(String purpose) {
            return purposes.contains("*") || purposes.contains(purpose);
        }
    }

    record Seed(List<Department> departments, List<Role> roles, List<User> users) {}

    private final Seed seed;

    public SystemSeed() throws IOException {
        try (InputStream in = new ClassPathResource("stubs/system-seed.json").getInputStream()) {
            seed = JsonMapper.builder().build().readValue(in, Seed.class);
        }
    }

    public Optional<User> user(long id) { return seed.users().stream().filter(u -> u.id() == id).findFirst(); }

    public Optional<User> user(String username) {
        return seed.users().stream().filter(u -> u.username().equals(username)).findFirst();
    }

    public List<User> users() { return seed.users(); }

    public Optional<Role> role(long id) { return seed.roles().stream().filter(r -> r.id() == id).findFirst(); }

    public List<Role> roles() { return seed.roles(); }
}

// Stand-in provider of the dataproduct service's API-model assist directory, answering from the operations seed.
package stubs.hosts.operations;

import cn.bririro.datagov.dataproduct.api.apidevelopment.ApiModelAssistDirectory;

import java.util.List;
import java.util.Set;

import org.apache.dubbo.config.annotation.DubboService;

import tools.jackson.databind.JsonNode;

/**
 * validate refuses (IllegalArgumentException) a model made on another structure, a GET with a BODY parameter, a
 * missing or changed path parameter, a parameter or response field that is not a published field of the same type
 * (nullability too for responses; paging QUERY parameters as INTEGER aside), ordinals not 1..n, paging outside
 * 1..200 and error statuses outside 400..599.
 */
@DubboService(version = "1.0.0")
public class ApiModelAssistStandIn implements ApiModelAssistDirectory {
    private final OperationsSeed seed;

    public ApiModelAssistStandIn(OperationsSeed seed) { this.seed = seed; }

    @Override
    public Context current(Selection selection) {
        JsonNode api = seed.find("apis", "apiId", Long.toString(selection.apiId()));
        List<Field> fields = OperationsSeed.items(api.path("fields")).stream().map(f -> new Field(f.path("name").asString(),
                f.path("valueType").asString(), f.path("nullable").asBoolean())).toList();
        List<PathParameter> path = OperationsSeed.items(api.path("pathParameters")).stream()
                .map(p -> new PathParameter(p.path("name").asString(), p.path("valueType").asString())).toList();
        String method = api.path("method").asString();
        String relativePath = api.path("relativePath").asString();
        return new Context(selection, OperationsSeed.hash(selection, method, relativePath, fields, path), method,
                relativePath, fields, path);
    }

    @Override
    public Draft validate(Validation validation) {
        Context context = current(validation.selection());
        Draft draft = validation.draft();
        require(context.fingerprint().equals(validation.fingerprint()), "structure changed");
        Pagination page = draft.pagination();
        require(page.enabled() ? page.pageParameter() != null && page.sizeParameter() != null
                && !page.pageParameter().equals(page.sizeParameter()) && page.defaultPageSize() >= 1
                && page.defaultPageSize() <= page.maxPageSize() && page.maxPageSize() <= 200
                : page.pageParameter() == null && page.sizeParameter() == null && page.defaultPageSize() == 0
                && page.maxPageSize() == 0, "pagination");
        Set<String> paging = page.enabled() ? Set.of(page.pageParameter(), page.sizeParameter()) : Set.of();
        for (PathParameter path : context.pathParameters()) {
            require(draft.requestParameters().stream().anyMatch(p -> p.name().equals(path.name())
                    && "PATH".equals(p.location()) && p.required() && p.valueType().equals(path.valueType())), "path " + path.name());
        }
        for (RequestParameter p : draft.requestParameters()) {
            require(Set.of("PATH", "QUERY", "BODY").contains(p.location()) && p.maxLength() >= 1 && p.maxLength() <= 4096
                    && !("GET".equals(context.method()) && "BODY".equals(p.location())), "parameter " + p.name());
            boolean control = "QUERY".equals(p.location()) && paging.contains(p.name()) && "INTEGER".equals(p.valueType());
            require(control || context.fields().stream().anyMatch(f -> f.name().equals(p.name())
                    && f.valueType().equals(p.valueType())), "parameter " + p.name());
        }
        for (int i = 0; i < draft.responseFields().size(); i++) {
            ResponseField r = draft.responseFields().get(i);
            require(r.ordinal() == i + 1 && context.fields().stream().anyMatch(f -> f.name().equals(r.name())
                    && f.valueType().equals(r.valueType()) && f.nullable() == r.nullable()), "response " + r.name());
        }
        for (ErrorCode e : draft.errors()) {
            require(e.code().matches("[A-Z][A-Z0-9_]*") && e.httpStatus() >= 400 && e.httpStatus() <= 599, "error " + e.code());
        }
        return draft;
    }

    private static void require(boolean condition, String what) {
        if (!condition) throw new IllegalArgumentException("API model refused: " + what);
    }
}

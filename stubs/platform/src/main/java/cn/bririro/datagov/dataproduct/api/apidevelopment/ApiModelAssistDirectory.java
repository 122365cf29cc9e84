// Stand-in for the dataproduct service's API-model assist directory API, called members only.
package cn.bririro.datagov.dataproduct.api.apidevelopment;

import java.io.Serializable;
import java.util.List;

public interface ApiModelAssistDirectory {

    /** The published structure the selected API is developed on. */
    Context current(Selection selection);

    /** Checks a request/response model against the current structure; refuses it with an exception. */
    Draft validate(Validation validation);

    record Selection(long apiId) implements Serializable {}

    record Field(String name, String valueType, boolean nullable) implements Serializable {}

    record PathParameter(String name, String valueType) implements Serializable {}

    record Context(Selection selection, String fingerprint, String method, String relativePath, List<Field> fields,
                   List<PathParameter> pathParameters) implements Serializable {}

    record RequestParameter(String name, String location, String valueType, boolean required, int maxLength,
                            String description) implements Serializable {}

    record ResponseField(int ordinal, String name, String valueType, boolean nullable, String description)
            implements Serializable {}

    record Pagination(boolean enabled, String pageParameter, String sizeParameter, int defaultPageSize,
                      int maxPageSize) implements Serializable {}

    record ErrorCode(String code, int httpStatus, String description) implements Serializable {}

    record Draft(List<RequestParameter> requestParameters, List<ResponseField> responseFields, Pagination pagination,
                 List<ErrorCode> errors) implements Serializable {}

    record Validation(Selection selection, String fingerprint, Draft draft) implements Serializable {}
}

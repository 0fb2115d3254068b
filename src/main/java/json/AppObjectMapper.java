/*
 * Jackson ObjectMapper subclass whose no-argument constructor delegates a fresh default
 * JsonFactory to the factory-taking constructor.
 */
package json;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

public class AppObjectMapper extends ObjectMapper {
	private static final long serialVersionUID = 1L;
	
    public AppObjectMapper()
    { this(new JsonFactory()); }

    /**
     * The given factory goes straight to ObjectMapper.
     */
    public AppObjectMapper(JsonFactory f) {
        super(f);
    }
}

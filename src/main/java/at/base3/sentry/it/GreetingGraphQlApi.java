/*
 * Exposes two GraphQL queries, one returning a fixed string and one always throwing, giving a
 * success path and a failure path.
 */
package at.base3.sentry.it;

import org.eclipse.microprofile.graphql.GraphQLApi;
import org.eclipse.microprofile.graphql.Query;

@GraphQLApi
public class GreetingGraphQlApi {

    @Query
    public String graphqlHello() {
        return "hello";
    }

    @Query
    public String graphqlBoom() {
        throw new IllegalStateException("graphql failure");
    }
}

/*
 * Builds JavaScript snippets as strings for evaluation in a page. Each wraps its body in a
 * try/catch function and returns early when the TdlShell bridge reports consuming(). lattice hooks
 * sessionStorage.setItem so token writes reach the bridge, hooks fetch to report a finished logout
 * POST, then seeds the tokens. forge installs only the fetch hook. Window flags keep each set of
 * hooks to once per document.
 */
package top.tdl.shell;

import org.json.JSONObject;

/** 注入页面的壳脚本。 */
final class ShellScript {
    private ShellScript() {}

    /**
     * JSONObject.quote turns the tokens into a valid JS string literal, and null becomes an empty
     * string.
     */
    static String lattice(String latticeTokens) {
        // Seeding runs after the hook and goes through the hooked setItem, so the injected value
        // is echoed back through TdlShell.latticeTokens. It only writes when the key is empty, so
        // tokens the page already holds are kept.
        return "(function(){try{"
                + "if(window.TdlShell&&TdlShell.consuming())return;"  // 壳表示不需要注入时直接返回
                + "var k='zl_auth_tokens';"
                // 每个文档只挂一次 setItem 钩子：令牌写入 sessionStorage 时回传给壳。
                + "if(!window.__tdlHook){"
                + "var rs=sessionStorage.setItem.bind(sessionStorage);"
                + "sessionStorage.setItem=function(key,val){rs(key,val);"
                + "if(key===k&&window.TdlShell)TdlShell.latticeTokens(String(val));};"
                // 退出感知：页面发出 POST /api/v1/auth/logout 结束后（无论成败）通知壳。不拦截请求、不读取响应。
                + "var of=window.fetch;"
                + "if(of){window.fetch=function(input,init){"
                + "var url=typeof input==='string'?input:(input&&input.url)||'';"
                + "var method=(init&&init.method)||(input&&input.method)||'GET';"
                + "var p=of.apply(this,arguments);"
                + "if(String(method).toUpperCase()==='POST'&&String(url).indexOf('/api/v1/auth/logout')>=0){"
                + "var bye=function(){if(window.TdlShell)TdlShell.signedOut('lattice');};"
                + "p.then(bye,bye);}"
                + "return p;"
                + "};}"
                + "window.__tdlHook=1;"
                + "}"
                + "if(!sessionStorage.getItem(k))sessionStorage.setItem(k,"
                + JSONObject.quote(latticeTokens == null ? "" : latticeTokens) + ");"
                + "}catch(e){}})();";
    }

    /**
     * Unlike lattice, this sets its window flag before checking for fetch, so a page without fetch
     * is never retried.
     */
    static String forge() {
        // The logout callback runs whether the request resolves or rejects; the request and its
        // response are passed through untouched.
        return "(function(){try{"
                + "if(window.TdlShell&&TdlShell.consuming())return;"  // 壳表示不需要注入时直接返回
                + "if(window.__tdlForge)return;"               // 重复注入不重钩
                + "window.__tdlForge=1;"
                // 退出感知：页面发出 POST /api/auth/logout 结束后（无论成败）通知壳。
                + "var of=window.fetch;"
                + "if(!of)return;"
                + "window.fetch=function(input,init){"
                + "var url=typeof input==='string'?input:(input&&input.url)||'';"
                + "var method=(init&&init.method)||(input&&input.method)||'GET';"
                + "var p=of.apply(this,arguments);"
                + "if(String(method).toUpperCase()==='POST'&&String(url).indexOf('/api/auth/logout')>=0){"
                + "var bye=function(){if(window.TdlShell)TdlShell.signedOut('forge');};"
                + "p.then(bye,bye);}"
                + "return p;"
                + "};"
                + "}catch(e){}})();";
    }
}

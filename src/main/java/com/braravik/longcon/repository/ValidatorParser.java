/*
 * Turns validator expressions into Validator objects or collections; the instance constructed most
 * recently becomes the shared parser.
 */
package com.braravik.longcon.repository;

import java.util.Enumeration;

public abstract class ValidatorParser {

    private static ValidatorParser _instance = null;

    /**
     * Throws RepositoryException until a subclass has been constructed, since the constructor is
     * the only place that sets the instance.
     */
    public static ValidatorParser getParser() {
        if (_instance == null)
            throw new RepositoryException("Validator parser unready.");
        return _instance;
    }

    public ValidatorParser() {
        _instance = this;
    }

    /**
     * 解析(生成)一个校验器.
     *
     * @param expression String
     * @return Validator
     */
    public abstract Validator parser(String expression);

    public abstract ValidatorCollection parser(String[] expressions);

    /**
     * 取得所有的校验器的信息
     *
     * @return Enumeration
     */
    public abstract Enumeration validatorInfos();

    public abstract ValidatorCollection createCollection();

}
